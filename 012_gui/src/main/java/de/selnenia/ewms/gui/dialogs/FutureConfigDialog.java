/*
 * Builds the dialog that edits the forecast time-range setting of the global view. It starts from
 * the stored setting, or from a disabled 24-hour fixed-range default if none is stored. Three
 * radio buttons choose between deactivated, a fixed end timestamp and a fixed time range, and each
 * sub-pane is editable only while its radio button is selected. Listeners and one binding write
 * every edit straight into the settings object as it happens, whichever button later closes the
 * dialog. The dialog does not save anything itself; callers read the edited object through
 * getFuture.
 */
package de.selnenia.ewms.gui.dialogs;

import de.selnenia.ewms.core.client.rawvalues.RawValuesViewFutureTimeRangeDAO;
import de.selnenia.ewms.core.rawvalues.RawValuesViewFutureTimeRange;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.FutureTimeRangeType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.controls.DateTimePicker;
import de.selnenia.ui.fx.controls.NumericField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

public class FutureConfigDialog extends Dialog<ButtonType> {

	/**
	 * The stored or default setting, changed live by the controls below.
	 */
	private RawValuesViewFutureTimeRange future;

	public FutureConfigDialog(Window owner) {

		initOwner(owner);
		setTitle(Messages.dialogs_FutureConfigDialog_forecast);

		// A null result means no setting is stored, so the default is a disabled fixed range of 24
		// Hour rasters.
		future = RawValuesViewFutureTimeRangeDAO.get(RawValuesViewType.GlobalView);
		if (future == null) {
			future = new RawValuesViewFutureTimeRange(RawValuesViewType.GlobalView);
			future.setFutureType(FutureTimeRangeType.FixedRange);
			future.setFutureRangeRaster(Raster.Hour);
			future.setFutureRangeRasterCount(24);
			future.setEnabled(false);
		}

		final ToggleGroup toggleGroup = new ToggleGroup();

		final RadioButton disableRb = new RadioButton(Messages.dialogs_FutureConfigDialog_deactivated);
		disableRb.setToggleGroup(toggleGroup);

		final RadioButton fixedEndTimestampRb = new RadioButton(Messages.dialogs_FutureConfigDialog_fixed_end_time);
		fixedEndTimestampRb.setToggleGroup(toggleGroup);

		final RadioButton fixedRangeRb = new RadioButton(Messages.dialogs_FutureConfigDialog_fixed_time_range);
		fixedRangeRb.setToggleGroup(toggleGroup);

		// Both sub-panes give their label column this minimum width, so their fields line up.
		final double minLabelWidth = 95.0;

		final GridPane gridPane = new GridPane();
		gridPane.setHgap(5);
		gridPane.setVgap(5);
		gridPane.setPrefWidth(500);
		gridPane.setPadding(new Insets(10));

		gridPane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});

		gridPane.addRow(0, disableRb);
		gridPane.addRow(1, new Separator(Orientation.HORIZONTAL));

		gridPane.addRow(2, fixedEndTimestampRb);

		final GridPane fixedEndTsPane = new GridPane();
		fixedEndTsPane.setHgap(5);
		fixedEndTsPane.setVgap(5);

		fixedEndTsPane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});

		final DateTimePicker fixedEndTsPicker = new DateTimePicker();
		// The stored end time is epoch milliseconds and is shown in the system time zone; with no
		// stored value the picker starts empty.
		if (future.getFutureEndTimestamp() != null)
			fixedEndTsPicker.setDateTimeValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(future.getFutureEndTimestamp()), ZoneId.systemDefault()));
		fixedEndTsPane.addRow(0, new Label(Messages.dialogs_FutureConfigDialog_timestamp), fixedEndTsPicker);

		// Disabling the sub-pane keeps its values, so switching back restores what was entered.
		fixedEndTsPane.disableProperty().bind(fixedEndTimestampRb.selectedProperty().not());
		gridPane.addRow(3, fixedEndTsPane);
		gridPane.addRow(4, new Separator(Orientation.HORIZONTAL));

		gridPane.addRow(5, fixedRangeRb);

		final GridPane fixedRangePane = new GridPane();
		fixedRangePane.setHgap(5);
		fixedRangePane.setVgap(5);

		fixedRangePane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});

		gridPane.addRow(6, fixedRangePane);
		gridPane.addRow(7, new Separator(Orientation.HORIZONTAL));

		final ComboBox<Raster> rasters = new ComboBox<>(FXCollections.observableArrayList(Raster.values()));
		rasters.getSelectionModel().select(future.getFutureRangeRaster());
		fixedRangePane.addRow(0, new Label(Messages.dialogs_FutureConfigDialog_base_raster), rasters);
		final NumericField<Integer> rasterCount = new NumericField<>(Integer.class, NumberFormats.F0);
		rasterCount.setValue(future.getFutureRangeRasterCount());
		fixedRangePane.addRow(1, new Label(Messages.dialogs_FutureConfigDialog_raster_count), rasterCount);

		fixedRangePane.disableProperty().bind(fixedRangeRb.selectedProperty().not());

		// The initial selection is made before any listener is attached, so it does not write back
		// into the setting. An enabled setting with some other type leaves all three radio buttons
		// unselected.
		if (future.isEnabled())
			switch (future.getFutureType()) {
			case FixedRange:
				fixedRangeRb.setSelected(true);
				break;
			case FixedEndTimestamp:
				fixedEndTimestampRb.setSelected(true);
				break;
			default:
				break;
			}
		else
			disableRb.setSelected(true);

		// Selecting either of the other radio buttons deselects this one, which marks the setting
		// enabled. The two type listeners record a type only on selection, not on deselection.
		disableRb.selectedProperty().addListener((observable, oldValue, newValue) -> future.setEnabled(!newValue));
		fixedEndTimestampRb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue)
				future.setFutureType(FutureTimeRangeType.FixedEndTimestamp);
		});
		fixedRangeRb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue)
				future.setFutureType(FutureTimeRangeType.FixedRange);
		});

		// While bound, the setting's raster always follows the combo box selection.
		future.futureRangeRasterProperty().bind(rasters.getSelectionModel().selectedItemProperty());
		rasterCount.valueProperty().addListener((observable, oldValue, newValue) -> {
			// A cleared field passes null as the raster count.
			future.setFutureRangeRasterCount(newValue != null ? newValue.intValue() : null);
		});

		fixedEndTsPicker.dateTimeValueProperty().addListener((observable, oldValue, newValue) -> {
			// The picked local date-time is turned back into epoch milliseconds in the system time
			// zone; a cleared picker stores null.
			future.setFutureEndTimestamp(
					newValue != null ? ZonedDateTime.of(newValue, ZoneId.systemDefault()).toInstant().toEpochMilli() : null);
		});

		getDialogPane().setContent(gridPane);

		// With no result converter, the dialog's result is the button that closed it, OK or
		// CANCEL.
		getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);

	}

	/**
	 * Returns the same instance the controls edit, not a copy.
	 */
	public RawValuesViewFutureTimeRange getFuture() {
		return future;
	}

}
