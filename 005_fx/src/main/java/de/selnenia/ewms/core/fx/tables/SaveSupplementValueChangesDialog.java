/*
 * A confirmation dialog that previews how pending supplement value changes would alter each
 * variable instance's stored values before saving. The user chooses the day the change takes
 * effect and whether later stored values are overwritten. The constructor regroups the changes
 * into a table keyed by change group and instance, builds one dataset, y-axis and renderer per
 * group, and loads each instance's stored values once. It then wires the slider, date picker and
 * checkbox. Each move of the picker or toggle of the checkbox updates the settings and calls
 * updateChart, which rebuilds every dataset from scratch, and the chosen settings are read back
 * through getChangeFrom and isOverwriteValues.
 */
package de.selnenia.ewms.core.fx.tables;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.ChartUtils;
import de.selnenia.ewms.core.fx.charts.DefaultJFreeChartTheme;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndOptionalShapeRenderer;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.SupplementValueChange;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ui.fx.controls.DateTimePicker;

import java.awt.Color;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class SaveSupplementValueChangesDialog extends Alert {
	/**
	 * Instant from which the new values apply; it starts at the filter's begin and is then set
	 * from the picker in the system default zone.
	 */
	private final SimpleObjectProperty<Instant> changeFromTimestamp = new SimpleObjectProperty<>();
	private final SimpleBooleanProperty overwriteValues = new SimpleBooleanProperty(false);
	
	private final DateTimePicker changeFromPicker = new DateTimePicker();
	
	private XYPlot plot;
	private JFreeChart chart;
	private ChartViewer fxChartViewer;
	/**
	 * All four maps share the same change-group keys and are filled together in
	 * createChartPreview; the index map gives each group its plot slot for both axis and dataset.
	 */
	private final Map<ChangeGroup, NumberAxis> columnToNumberAxisMap = new HashMap<>();
	private final Map<ChangeGroup, TimeSeriesCollection> datasets = new HashMap<>();
	private final Map<ChangeGroup, Integer> datasetIndexes = new HashMap<>();
	private final Map<ChangeGroup, EfficientXYLineAndOptionalShapeRenderer> renderers = new HashMap<>();
	
	private final ITimeRangeFilter timeRangeFilter;
	/**
	 * Row is the change group and column the variable instance, so a later change for the same
	 * group and instance replaces an earlier one.
	 */
	private final Table<ChangeGroup, VariableInstance, SupplementValueChange> changes = HashBasedTable.create();
	/**
	 * Stored values per instance in load order; as a set multimap it keeps only one copy of equal
	 * values for the same instance.
	 */
	private final Multimap<VariableInstance, SupplementValue> savedValues = LinkedHashMultimap.create();
	
	public SaveSupplementValueChangesDialog(final Window window, final Map<ChangeGroup, List<SupplementValueChange>> flatChanges, final ITimeRangeFilter timeRangeFilter) {
		super(AlertType.CONFIRMATION);
		setResizable(true);
		initOwner(window);
		
		this.timeRangeFilter = timeRangeFilter;
		
		for(final Map.Entry<ChangeGroup, List<SupplementValueChange>> entry : flatChanges.entrySet()) {
			for(final SupplementValueChange svc : entry.getValue()) {
				this.changes.put(entry.getKey(), svc.getInstance(), svc);
			}
		}
		
		// The slider's day range runs from the date one nanosecond before the day raster begin for
		// the filter start to the date of the day raster end for the filter end, both in the
		// virtual zone.
		final LocalDate rangeFrom = VirtualZone.INSTANCE.getOffsetDateTime(VirtualRaster.Day.getRasterBegin(timeRangeFilter.getFrom()).minusNanos(1)).toLocalDate();
		final LocalDate rangeTo = VirtualZone.INSTANCE.getOffsetDateTime(VirtualRaster.Day.getRasterEnd(timeRangeFilter.getTo())).toLocalDate();
		this.changeFromTimestamp.set(timeRangeFilter.getFrom());
		
		final GridPane pane = new GridPane();
		pane.setVgap(5);
		pane.setHgap(10);
		
		// The chart must exist before its viewer is sized and placed, and the stored values must
		// be loaded before the first updateChart at the end of the constructor.
		createChartPreview();
		loadSavedValues();
		
		this.fxChartViewer.setPrefHeight(400);
		this.fxChartViewer.setPrefWidth(700);
		
		/* chart row */
		pane.add(this.fxChartViewer, 0, 0, 2, 1);
		
		/* change from row */
		
		final Slider slider = new Slider(0, Math.max(0, Duration.between(rangeFrom.atStartOfDay(), rangeTo.atStartOfDay()).toDays()), 0);
		// The slider counts whole days from rangeFrom; a 120-day span gives a major tick every 2.4
		// days without snapping, while spans of 50 days or less snap to one-day ticks.
		slider.setMajorTickUnit(Math.max(1, slider.getMax() / 50));
		slider.setMinorTickCount(0);
		slider.setSnapToTicks(slider.getMax() <= 50);
		slider.setShowTickMarks(true);
		slider.setBlockIncrement(1);
		slider.valueProperty().addListener((final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) -> {
			// Values are rounded to whole days, so a drag from 3.4 to 3.6 rounds 3 to 4 and sets
			// the picker to rangeFrom plus four days, while 3.4 to 3.45 does nothing.
			final long prevValue = Math.round(oldValue.doubleValue());
			final long nextValue = Math.round(newValue.doubleValue());
			// ignore moves that round to the same day
			if(prevValue != nextValue) {
				SaveSupplementValueChangesDialog.this.sliderMoved(rangeFrom.plusDays(nextValue));
			}
		});
		
		final HBox labelBox = new HBox(this.changeFromPicker);
		labelBox.setAlignment(Pos.CENTER);
		GridPane.setHgrow(labelBox, Priority.ALWAYS);
		
		final VBox changeFromPane = new VBox(5, slider, labelBox);
		pane.addRow(1, new Label(Messages.tables_SaveSupplementValueChangesDialog_ChangeFrom), changeFromPane);
		
		/* delete folowing row */
		
		final CheckBox deleteFolowingValuesCb = new CheckBox();
		
		// The property mirrors the checkbox, and each toggle redraws so that later stored values
		// disappear from or return to the preview.
		this.overwriteValues.bind(deleteFolowingValuesCb.selectedProperty());
		this.overwriteValues.addListener((final Observable il) -> {
			updateChart();
		});
		
		pane.addRow(2, new Label(Messages.tables_SaveSupplementValueChangesDialog_OverwriteValues), deleteFolowingValuesCb);
		
		/* separator */
		
		pane.add(new Separator(Orientation.HORIZONTAL), 0, 3, 2, 1);
		
		getDialogPane().setContent(pane);
		this.setTitle(Messages.tables_SaveSupplementValueChangesDialog_DialogTitle);
		this.setHeaderText(Messages.tables_SaveSupplementValueChangesDialog_DialogHeaderText);
		
		this.changeFromPicker.dateTimeValueProperty().addListener((final ObservableValue<? extends LocalDateTime> observable, final LocalDateTime oldValue, final LocalDateTime newValue) -> {
			// Picker times are read in the system default zone, while the slider's day bounds
			// above come from the virtual zone.
			final ZonedDateTime zdt = ZonedDateTime.of(newValue, ZoneId.systemDefault());
			this.changeFromTimestamp.set(zdt.toInstant());
			updateChart();
		});
		
		// Setting the picker to the first day runs its listener when the value changes, which sets
		// the change timestamp and draws the first preview.
		sliderMoved(rangeFrom);
	}
	
	private void createChartPreview() {
		final DateAxis dateAxis = new DateAxis(Messages.tables_SaveSupplementValueChangesDialog_Time);
		dateAxis.setStandardTickUnits(ChartUtils.createStandardDateTickUnits(TimeZone.getDefault(), Locale.getDefault()));
		
		// The plot starts with no dataset, range axis or renderer; each change group adds its own
		// in the loop below.
		this.plot = new XYPlot(null, dateAxis, null, null);
		this.chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, this.plot, true);
		DefaultJFreeChartTheme.getChartTheme().apply(this.chart);
		this.fxChartViewer = new ChartViewer(this.chart);
		
		int datasetIndex = 0;
		// Dataset i is mapped to range axis i, so each change group gets its own y-axis and
		// renderer at the same index.
		for(final ChangeGroup changeGroup : this.changes.rowKeySet()) {
			final NumberAxis yAxis = new NumberAxis(changeGroup.getAxisName());
			final TimeSeriesCollection dataset = new TimeSeriesCollection(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
			final EfficientXYLineAndOptionalShapeRenderer renderer = new EfficientXYLineAndOptionalShapeRenderer();
			
			renderer.setUseFillPaint(true);
			// Not forcing zero into the axis range keeps small variations in the values visible.
			yAxis.setAutoRangeIncludesZero(false);
			
			this.columnToNumberAxisMap.put(changeGroup, yAxis);
			this.datasets.put(changeGroup, dataset);
			this.datasetIndexes.put(changeGroup, datasetIndex);
			this.renderers.put(changeGroup, renderer);
			
			this.plot.setRangeAxis(datasetIndex, yAxis);
			this.plot.setRenderer(datasetIndex, renderer);
			this.plot.setDataset(datasetIndex, dataset);
			this.plot.mapDatasetToRangeAxis(datasetIndex, datasetIndex);
			datasetIndex++;
		}
		
		// Applied again so the axes and renderers added in the loop also receive the theme.
		DefaultJFreeChartTheme.getChartTheme().apply(this.chart);
	}
	
	private void loadSavedValues() {
		for(final SupplementValueChange svc : this.changes.values()) {
			final VariableInstance instance = svc.getInstance();
			// An instance that appears in several change groups is loaded only once.
			if(this.savedValues.containsKey(instance))
				continue;
			
			this.savedValues.putAll(instance, Arrays.asList(VariableInstanceDAO.getOriginalSupplementValues(instance.getId(), null, this.timeRangeFilter.getFrom(), this.timeRangeFilter.getTo())));
		}
	}
	
	private void sliderMoved(final LocalDate newDate) {
		this.changeFromPicker.setValue(newDate);
	}
	
	private void updateChart() {
		// Notifications are suspended while the datasets are rebuilt and resumed at the end, so
		// the chart redraws once per update.
		this.plot.setNotify(false);
		
		final long ts = this.changeFromTimestamp.getValue().toEpochMilli();
		// Fresh collections replace the old ones at the same indexes, so series from the previous
		// draw do not remain.
		final TimeSeriesCollection newDatasets[] = new TimeSeriesCollection[this.datasets.size()];
		for(int i = 0; i < newDatasets.length; i++) {
			newDatasets[i] = new TimeSeriesCollection(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		}
		
		for(final EfficientXYLineAndOptionalShapeRenderer renderer : this.renderers.values()) {
			// Per-item shapes and paints are cleared because item indexes restart in the new
			// series and old marks would otherwise attach to the wrong points.
			renderer.clearSeriesItemPaints(false);
			renderer.clearSeriesItemShapes(false);
		}
		
		for(final Table.Cell<ChangeGroup, VariableInstance, SupplementValueChange> cell : this.changes.cellSet()) {
			final ChangeGroup changeGroup = cell.getRowKey();
			final VariableInstance instance = cell.getColumnKey();
			final SupplementValueChange svc = cell.getValue();
			final TimeSeriesCollection dataset = newDatasets[this.datasetIndexes.get(changeGroup)];
			final EfficientXYLineAndOptionalShapeRenderer renderer = this.renderers.get(changeGroup);
			// The series index equals the number of series already in this group's dataset, so it
			// addresses the series added next.
			final int seriesIndex = dataset.getSeriesCount();
			final TimeSeries series = new TimeSeries(String.format("%s - %s", changeGroup.getSeriesName(), instance.getStructureObject())); //$NON-NLS-1$
			dataset.addSeries(series);
			
			renderer.setSeriesShape(seriesIndex, ShapeType.Circle.createAWTShape(4));
			
			Long prevTS = null;
			Double prevValue = null;
			final long beginTs = this.timeRangeFilter.getFrom().toEpochMilli();
			/* filter out unnecessary previous elements */
			final LinkedList<SupplementValue> filteredValues = new LinkedList<SupplementValue>();
			for(final SupplementValue originalSV : this.savedValues.get(instance)) {
				if(originalSV.getStartTimestamp() <= beginTs && !filteredValues.isEmpty()) {
					filteredValues.clear();
				}
				filteredValues.add(originalSV);
			}
			for(final SupplementValue originalSV : filteredValues) {
				// A value that starts before the range is drawn at the range begin, and its shape
				// is hidden because the drawn time differs from its real start.
				final long displayOriginalSVTS = Math.max(this.timeRangeFilter.getFrom().toEpochMilli(), originalSV.getStartTimestamp());
				// insert current value just before stored value could be overwritten
				if((prevTS == null || (prevTS != null && prevTS < ts)) && ts <= displayOriginalSVTS) {
					insertNewPoint(renderer, series, seriesIndex, prevValue, ts, svc.getValue(), true, true);
					prevTS = ts;
					prevValue = svc.getValue();
				}
				// skip the value at the change date, and later values when the overwrite flag is set
				if(displayOriginalSVTS >= ts && (displayOriginalSVTS <= ts || isOverwriteValues()))
					continue;
				insertNewPoint(renderer, series, seriesIndex, prevValue, displayOriginalSVTS, originalSV.getValue(), displayOriginalSVTS == originalSV.getStartTimestamp(), false);
				prevTS = displayOriginalSVTS;
				prevValue = originalSV.getValue();
			}
			// insert current value before range's end
			if(prevTS == null || prevTS < ts) {
				insertNewPoint(renderer, series, seriesIndex, prevValue, ts, svc.getValue(), true, true);
				prevValue = svc.getValue();
			}
			// prevValue is non-null here because either the loop or the block above has set it, so
			// the last value is extended flat to the range end.
			if(ts < this.timeRangeFilter.getTo().toEpochMilli()) {
				insertNewPoint(renderer, series, seriesIndex, prevValue, this.timeRangeFilter.getTo().toEpochMilli(), prevValue, false, false);
			}
		}
		
		for(int i = 0; i < newDatasets.length; i++) {
			// Renderers stay at their indexes, so each new dataset is drawn with its group's
			// renderer and axis.
			this.plot.setDataset(i, newDatasets[i]);
		}
		
		this.plot.setNotify(true);
	}
	
	private Second toSecond(final long endTimestamp) {
		// Converts epoch milliseconds to a JFreeChart second in UTC, matching the UTC dataset
		// collections; milliseconds are dropped.
		final LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), ZoneOffset.UTC);
		final Day day = new Day(ldt.getDayOfMonth(), ldt.getMonthValue(), ldt.getYear());
		final Hour hour = new Hour(ldt.getHour(), day);
		final Minute minute = new Minute(ldt.getMinute(), hour);
		return new Second(ldt.getSecond(), minute);
	}
	
	private void insertNewPoint(final EfficientXYLineAndOptionalShapeRenderer renderer, final TimeSeries series, final int seriesIndex, final Double prevValue, final long ts, final double value, final boolean showPointShape, final boolean newValue) {
		// A hidden point one second earlier that carries the previous value makes the line step
		// instead of slope; with 5 before and 7 at 12:00:00, it adds (11:59:59, 5) and then
		// (12:00:00, 7).
		if(prevValue != null) {
			final TimeSeriesDataItem prevLinePoint = new TimeSeriesDataItem(toSecond(ts - 1000), prevValue);
			series.add(prevLinePoint);
			renderer.setItemShapeVisible(seriesIndex, series.getItemCount() - 1, false);
		}
		final TimeSeriesDataItem newLinePoint = new TimeSeriesDataItem(toSecond(ts), value);
		series.add(newLinePoint);
		renderer.setItemShapeVisible(seriesIndex, series.getItemCount() - 1, showPointShape);
		// New values get a larger filled black circle so they stand out from the stored values.
		if(newValue) {
			renderer.setItemShape(seriesIndex, series.getItemCount() - 1, ShapeType.Circle.createAWTShape(6));
			renderer.setItemShapeFilled(seriesIndex, series.getItemCount() - 1, true);
			renderer.setItemFillPaint(seriesIndex, series.getItemCount() - 1, Color.black);
		}
	}
	
	public Instant getChangeFrom() {
		return this.changeFromTimestamp.get();
	}
	
	public boolean isOverwriteValues() {
		return this.overwriteValues.get();
	}
	
	/**
	 * Holds the y-axis label and series name for one group of changes; it defines no equals or
	 * hashCode, so map and table lookups match by instance identity.
	 */
	public static class ChangeGroup {
		private final String axisName;
		private final String seriesName;
		
		@SuppressWarnings("hiding")
		public ChangeGroup(final String axisName, final String seriesName) {
			this.axisName = axisName;
			this.seriesName = seriesName;
		}
		
		public String getAxisName() {
			return this.axisName;
		}
		
		public String getSeriesName() {
			return this.seriesName;
		}
	}
}
