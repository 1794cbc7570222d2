package de.selnenia.ewms.gui.menu.handler;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * Help > About, its link to the server's core changelog: the HTML viewer opens with it in the
 * perspective shown.
 */
class AboutTest {

	@Test
	void theServersChangelogOpensFromAbout() throws Exception {
		mainMenu("Help", "About"); //$NON-NLS-1$ //$NON-NLS-2$
		DialogPane about = await(() -> dialog("Installed Components")); //$NON-NLS-1$
		// the server's core version, beside the client's
		Hyperlink server = fx(() -> nodes(about, Hyperlink.class).get(1));
		Platform.runLater(server::fire);
		MPart viewer = opened("de.selnenia.ewms.gui.partdescriptor.htmlviewer"); //$NON-NLS-1$
		assertEquals("eos-core-changelog.md (Server)", viewer.getLabel()); //$NON-NLS-1$
	}
}
