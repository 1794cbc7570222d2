/*
 * Confirmation alert for choosing the instant at which a characteristic curve begins. A day slider
 * spans the dates around both the time range filter and the preselected instant. Moving the slider
 * sets the date of a date-time picker. Each picker change is converted to an instant and stored in
 * the begin property, which getBegin returns. The OK button is disabled while that instant is in
 * the set of disallowed timestamps.
 */
package de.selnenia.ewms.core.fx.charts.addons;

import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ui.fx.controls.DateTimePicker;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class CharacteristicCurveBeginTimestampDialog
	extends
		Alert
{

	/**
	 * Chosen curve begin as an instant; updated only through the picker listener.
	 */
	private final SimpleObjectProperty<Instant> begin = new SimpleObjectProperty<>();
	private final DateTimePicker changeFromPicker = new DateTimePicker();

	public CharacteristicCurveBeginTimestampDialog(Window window, Set<Instant> disalowedTimestamps, Instant preselectedTimestamp, ITimeRangeFilter timeRangeFilter)
	{
		super(AlertType.CONFIRMATION);
		initOwner(window);
		// This listener is registered before the picker's initial value is set further down, so
		// the OK button state already reflects the preselected instant when the dialog opens.
		begin.addListener(il -> getDialogPane().lookupButton(ButtonType.OK).setDisable(disalowedTimestamps.contains(getBegin())));
		// The range widens to include the preselected instant if it lies outside the filter, so
		// the slider can always reach it.
		final Instant from = preselectedTimestamp.isBefore(timeRangeFilter.getFrom()) ? preselectedTimestamp : timeRangeFilter.getFrom();
		final Instant to = preselectedTimestamp.isAfter(timeRangeFilter.getTo()) ? preselectedTimestamp : timeRangeFilter.getTo();
		// The nanosecond shifts take the instant just before the raster day begin of the instant
		// after from, and its date becomes the slider's day 0.
		final LocalDate rangeFrom = VirtualZone.INSTANCE.getOffsetDateTime(VirtualRaster.Day.getRasterBegin(from.plusNanos(1)).minusNanos(1)).toLocalDate();
		final LocalDate rangeTo = VirtualZone.INSTANCE.getOffsetDateTime(VirtualRaster.Day.getRasterEnd(to)).toLocalDate();
		final LocalDate preselected = VirtualZone.INSTANCE.getOffsetDateTime(preselectedTimestamp).toLocalDate();
		final GridPane pane = new GridPane();
		pane.setVgap(5.0);
		pane.setHgap(10.0);

		// lower slider with info
		Slider slider = new Slider(0, Math.max(0, java.time.Duration.between(rangeFrom.atStartOfDay(), rangeTo.atStartOfDay()).toDays()), 0);
		// Keeps the major ticks near 50 at most; for a 200 day range the unit is 4 days, and
		// snapping is only enabled for ranges of 50 days or fewer.
		slider.setMajorTickUnit(Math.max(1, slider.getMax() / 50.0));
		slider.setMinorTickCount(0);
		slider.setSnapToTicks(slider.getMax() <= 50);
		slider.setShowTickMarks(true);
		// The starting value is set before the value listener is added, so it does not trigger
		// sliderMoved.
		slider.setValue(java.time.Duration.between(rangeFrom.atStartOfDay(), preselected.atStartOfDay()).toDays());
		slider.valueProperty().addListener((ChangeListener<Number>)(o,ov,nv) -> 
		{					
			// Both values are rounded to whole days so dragging within one day does not keep
			// resetting the picker; only a change of the rounded day moves it.
			long prevValue = Math.round(ov.doubleValue());
			long nextValue = Math.round(nv.doubleValue());
			
			if (prevValue != nextValue)
				sliderMoved(rangeFrom.plusDays(nextValue));
		});
				
		// lower slider with info
		HBox labelBox = new HBox(changeFromPicker);
		labelBox.setAlignment(Pos.CENTER);
		VBox changeFromPane = new VBox(5.0, slider, labelBox);
		GridPane.setHgrow(changeFromPane, Priority.ALWAYS);
		
		// curve begin
		pane.addRow(1, new Label(Messages.chart_addons_CharacteristicCurveBeginTimestampDialog_curvebegin), changeFromPane);
		pane.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
		changeFromPicker.dateTimeValueProperty().addListener((ChangeListener<LocalDateTime>)(o,ov,nv) ->
		{
			// The picker's local date-time is read in the system default zone, while the slider
			// range comes from VirtualZone dates.
			ZonedDateTime zdt = ZonedDateTime.of(nv, ZoneId.systemDefault());
			begin.set(zdt.toInstant());
		});
		changeFromPicker.setDateTimeValue(ZonedDateTime.ofInstant(preselectedTimestamp, ZoneId.systemDefault()).toLocalDateTime());

		getDialogPane().setContent(pane);
		setTitle(Messages.chart_addons_CharacteristicCurveBeginTimestampDialog_titletext);
		setHeaderText(Messages.chart_addons_CharacteristicCurveBeginTimestampDialog_headertext);
	}
	
	/**
	 * Only the picker's date is set here; begin changes only if the picker then reports a new
	 * date-time value.
	 */
	private void sliderMoved(LocalDate newDate)
	{
		changeFromPicker.setValue(newDate);
	}
	
	public Instant getBegin()
	{
		return begin.get();
	}
}
