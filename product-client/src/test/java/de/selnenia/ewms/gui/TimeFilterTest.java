/*
 * Drives the time filter editor, a PopOver that opens from the top trim's toggle button holding
 * the RangeValuesLabel. Each filter applied through apply is checked in three places: the
 * application context's ITimeRangeFilter, the button's label and the user's preference read from
 * the server. A raw values view is made through the View menu, applied and then removed in the
 * editor's custom views dialog, which needs its own open and close. Then the historical filter is
 * applied. A snapshot group made on the server is listed through View > Snapshots and deleted
 * there. The editor must be closed between steps, because apply and open each press the toggle
 * button.
 */
package de.selnenia.ewms.gui;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.application;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.button;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.press;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.stage;
import static de.selnenia.ewms.client.ClientFixture.windows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.client.time.TimeRangeFilterPreferenceDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.snapshot.VariableInstanceSnapshotGroupDAO;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.CreateVariableInstancesSnapshotRequest;
import de.selnenia.ewms.core.variable.snapshot.GetVariableInstanceSnapshotGroupsRequest;
import de.selnenia.ewms.gui.toolbar.RangeValuesLabel;
import de.selnenia.ewms.gui.toolbar.TimeRangeFilterEditor;

import java.time.LocalDateTime;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.eclipse.e4.ui.model.application.MApplication;
import org.junit.jupiter.api.Test;

/**
 * The time filter of the main window's top trim chosen in its editor, applied to the client and
 * kept as the user's preference on the server: real-time values, a raw values view made through
 * View > Raw Values View (then removed in the editor's custom views dialog), historical values;
 * the snapshots of values listed through View > Snapshots for the filter's time range and one
 * deleted.
 */
class TimeFilterTest {

	/**
	 * The delete label serves both to find the snapshots dialog and to press its delete button.
	 */
	private static final String SNAPSHOT_DELETE = de.selnenia.ewms.core.fx.Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_delete;

	@Test
	void chooseTheTimeFilterAndWorkWithItsViewsAndSnapshots() throws Exception {
		MApplication app = application();
		Stage stage = stage();
		// The filter button is the ToggleButton that contains a RangeValuesLabel; the supplier
		// answers null until the window shows one.
		ToggleButton button = await(() -> nodes(stage.getScene().getRoot(), ToggleButton.class).stream()
				.filter(b -> !nodes(b, RangeValuesLabel.class).isEmpty()).findFirst().orElse(null));

		// the user's first preference, changed again while the editor shows
		apply(button, Messages.toolbar_TimeRangeFilterEditor_Historical_Values, Messages.toolbar_Real_Time_Values);
		// The filter applied last wins, so the context holds the real-time type.
		assertEquals(TimeRangeFilterType.RealtimeView, fx(() -> app.getContext().get(ITimeRangeFilter.class)).getType());
		assertEquals(Messages.toolbar_Real_Time_Values, fx(() -> nodes(button, RangeValuesLabel.class).get(0).getText()));
		// The preference is read from the server, which proves the choice was stored there.
		assertEquals(TimeRangeFilterType.RealtimeView, commit(TimeRangeFilterPreferenceDAO::getUserPreferences).getType());

		mainMenu("View", "Raw Values View"); //$NON-NLS-1$ //$NON-NLS-2$
		// The dialog is found by its raster label.
		DialogPane dialog = await(() -> dialog(de.selnenia.ewms.core.fx.Messages.dialogs_CreateRawValuesViewDialog_Raster));
		// Nanoseconds are dropped, so the view's range starts and ends on whole seconds.
		LocalDateTime to = LocalDateTime.now().withNano(0);
		set(dialog, de.selnenia.ewms.core.fx.Messages.dialogs_CreateRawValuesViewDialog_Name, "Last hour"); //$NON-NLS-1$
		set(dialog, de.selnenia.ewms.core.fx.Messages.dialogs_CreateRawValuesViewDialog_From, to.minusHours(1));
		set(dialog, de.selnenia.ewms.core.fx.Messages.dialogs_CreateRawValuesViewDialog_To, to);
		answer(de.selnenia.ewms.core.fx.Messages.dialogs_CreateRawValuesViewDialog_Raster, ButtonType.OK);
		// The view just made is the only custom view on the server.
		RawValuesViewDescriptor view = RawValuesViewDAO.getViews(RawValuesViewType.CustomView)[0];
		assertEquals("Last hour", view.getLocalName()); //$NON-NLS-1$
		apply(button, Messages.toolbar_TimeFilterPart_CustomViewValues);
		// The context's filter takes its start from the view's time range.
		assertEquals(view.getTimeRangeBegin(), fx(() -> app.getContext().get(ITimeRangeFilter.class)).getFrom());
		assertEquals(view.toString(), fx(() -> nodes(button, RangeValuesLabel.class).get(0).getText()));
		// The preference keeps the view's ID as its custom view index.
		assertEquals(view.getId(), commit(TimeRangeFilterPreferenceDAO::getUserPreferences).getCustomViewIndex());

		// the view removed in the editor's custom views dialog
		TimeRangeFilterEditor editor = open(button);
		// The button with neither text nor tooltip is the one that opens the custom views dialog.
		press(fx(() -> nodes(editor, Button.class).stream().filter(b -> b.getText() == null && b.getTooltip() == null).findFirst()
				.orElseThrow()));
		// The dialog is found by its remove label.
		DialogPane adjust = await(() -> dialog(Messages.dialogs_AdjustCustomViewDialog_remove));
		// The first row is the only view, so it is the one selected for removal.
		fx(() -> {
			((TableView<?>) adjust.lookup(".table-view")).getSelectionModel().select(0); //$NON-NLS-1$
			return null;
		});
		press(fx(() -> button(adjust, Messages.dialogs_AdjustCustomViewDialog_remove)));
		// The remove is confirmed with APPLY.
		answer(Messages.dialogs_AdjustCustomViewDialog_remove, ButtonType.APPLY);
		assertEquals(0, RawValuesViewDAO.getViews(RawValuesViewType.CustomView).length);
		// The editor is closed, so the next apply opens it again with a fresh press of the button.
		close(button);

		// Historical values apply the GlobalView_Date type.
		apply(button, Messages.toolbar_TimeRangeFilterEditor_Historical_Values);
		assertEquals(TimeRangeFilterType.GlobalView_Date, fx(() -> app.getContext().get(ITimeRangeFilter.class)).getType());
		assertEquals(TimeRangeFilterType.GlobalView_Date, commit(TimeRangeFilterPreferenceDAO::getUserPreferences).getType());

		// The snapshot is made on the first variable instance on the server.
		VariableInstance instance = commit(VariableInstanceDAO::getAll)[0];
		VariableInstanceSnapshotGroupDAO.create(new CreateVariableInstancesSnapshotRequest(RawValuesViewType.GlobalView, null, null,
				"Start", null, null, false, false, new VariableInstance[] { instance })); //$NON-NLS-1$
		mainMenu("View", "Snapshots"); //$NON-NLS-1$ //$NON-NLS-2$
		// The snapshots dialog is found by its delete label.
		DialogPane snapshots = await(() -> dialog(SNAPSHOT_DELETE));
		TableView<?> groups = fx(() -> (TableView<?>) snapshots.lookup(".table-view")); //$NON-NLS-1$
		// The groups load after the dialog shows, so the test waits until the table has the one
		// group.
		await(() -> groups.getItems().size() == 1 ? Boolean.TRUE : null);
		fx(() -> {
			groups.getSelectionModel().select(0);
			return null;
		});
		press(fx(() -> button(snapshots, SNAPSHOT_DELETE)));
		// The confirmation is found by its text, formatted with the count of selected snapshots,
		// here 1.
		answer(String.format(de.selnenia.ewms.core.fx.Messages.dialogs_SelectOrEditVariableInstanceSnapshotDialog_deleteNSnapshots, 1),
				ButtonType.OK);
		// The wait lasts until the table has no groups left.
		await(() -> groups.getItems().isEmpty() ? Boolean.TRUE : null);
		// CANCEL closes the snapshots dialog once the delete is done.
		answer(SNAPSHOT_DELETE, ButtonType.CANCEL);
		// A request with no criteria finds no groups left on the server.
		assertEquals(0, VariableInstanceSnapshotGroupDAO.get(new GetVariableInstanceSnapshotGroupsRequest(null, null, null)).length);
	}

	/** Opens the filter's editor from the button and applies the filter with each kind of values in turn. */
	private static void apply(ToggleButton button, String... kinds) throws Exception {
		// The editor is opened once, and each kind is applied in it before it closes.
		TimeRangeFilterEditor editor = open(button);
		// For each kind the test presses its radio button and then the apply button; with two
		// kinds the last one is the filter that stays.
		for (String kind : kinds) {
			press(fx(() -> nodes(editor, RadioButton.class).stream().filter(b -> kind.equals(b.getText())).findFirst().orElseThrow()));
			press(fx(() -> nodes(editor, Button.class).stream()
					.filter(b -> Messages.toolbar_TimeRangeFilterEditor_Apply_Timefilter.equals(b.getText())).findFirst().orElseThrow()));
		}
		// The editor is closed, so the next open or apply starts from a hidden editor.
		close(button);
	}

	/** Closes the filter's editor if it shows, from the button. */
	private static void close(ToggleButton button) throws Exception {
		// Deselecting the toggle button hides the PopOver.
		fx(() -> {
			button.setSelected(false);
			return null;
		});
		// The wait lasts until no PopOver window remains open.
		await(() -> windows().stream().noneMatch(PopOver.class::isInstance) ? Boolean.TRUE : null);
	}

	/** Opens the filter's editor from the button. */
	private static TimeRangeFilterEditor open(ToggleButton button) throws Exception {
		// Pressing the button selects it, which shows the editor.
		press(button);
		// The editor is the content node of an open PopOver window; the supplier answers null
		// until such a window exists.
		return await(() -> windows().stream().filter(PopOver.class::isInstance).map(w -> ((PopOver) w).getContentNode())
				.filter(TimeRangeFilterEditor.class::isInstance).map(TimeRangeFilterEditor.class::cast).findFirst().orElse(null));
	}
}
