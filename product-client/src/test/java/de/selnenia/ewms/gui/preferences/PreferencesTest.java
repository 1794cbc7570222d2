package de.selnenia.ewms.gui.preferences;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

/**
 * File > Preferences shows the preference pages contributed to 014's extension point: the report
 * bundle's "Export" page, which has no editor, so there is nothing to apply.
 */
class PreferencesTest {

	@Test
	void thePreferencesShowTheReportPage() throws Exception {
		mainMenu("File", "Preferences"); //$NON-NLS-1$ //$NON-NLS-2$
		// The preferences dialog is found by its Cancel button's text, waiting until it is shown.
		DialogPane preferences = await(() -> dialog(ButtonType.CANCEL.getText()));
		assertEquals("[Export]", fx(() -> { //$NON-NLS-1$
			TreeView<?> pages = nodes(preferences, TreeView.class).get(0);
			// The first page is selected before the page names are read, so the dialog shows a
			// page and not only the tree.
			pages.getSelectionModel().select(0);
			return pages.getRoot().getChildren().stream().map(i -> i.getValue().toString()).collect(Collectors.toList()).toString();
		}));
		// OK stays disabled because the Export page has no editor that could be applied.
		assertTrue(fx(() -> preferences.lookupButton(ButtonType.OK).isDisabled()));
		// Cancel closes the dialog, so no dialog stays open after the test.
		answer(ButtonType.CANCEL.getText(), ButtonType.CANCEL);
	}
}
