/*
 * Renders a Chart2DView as a JFreeChart XY plot inside a ChartViewer, which is wrapped in a
 * progress pane. The constructor builds the x axis for the configured axis type, then creates the
 * plot, the chart and the addon skins. initAxes, reached through updateChartConfig, must run
 * before draw. It creates one range axis per YAxis and one dataset and renderer per SeriesGroup,
 * and stores their dataset indexes, datasets and renderers in maps that draw reads. draw clears
 * the old series and markers, builds and styles new series, adds value-bound and note markers,
 * swaps fresh datasets in at the stored indexes, then recomputes axis bounds. Clicking a point
 * that carries a cluster value selects that cluster and redraws, so other clusters are dimmed.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Table;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.LineType;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.YAxisLocation;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.ChartUtils;
import de.selnenia.ewms.core.fx.charts.CrosshairValueChangedListener;
import de.selnenia.ewms.core.fx.charts.DefaultJFreeChartTheme;
import de.selnenia.ewms.core.fx.charts.IChartViewAddon;
import de.selnenia.ewms.core.fx.charts.IChartViewAddonSkin;
import de.selnenia.ewms.core.fx.jfree.EfficientStackedXYAreaRenderer;
import de.selnenia.ewms.core.fx.jfree.EfficientXYAreaRenderer;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndOptionalShapeRenderer;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndShapeRenderer;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.time.Time;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.jfree.chart.axis.UnzoomableNumberAxis;
import de.selnenia.jfree.chart.plot.UnzoomableXYPlot;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.jfree.data.SeriesPointList;
import de.selnenia.jfree.data.time.FixedLengthTimeSeries;
import de.selnenia.jfree.data.time.FixedLengthTimeSeriesCollection;
import de.selnenia.jfree.data.time.FixedLengthTimeTableXYDataset;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javafx.util.Pair;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.LengthAdjustmentType;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYChartViewSkin extends Chart2DViewSkinBase {

	private final UnzoomableXYPlot plot;
	private final JFreeChart chart;
	private final ChartViewer chartViewer;
	/**
	 * Wraps chartViewer and is the only child this skin adds to its scene graph.
	 */
	private final ProgressIndicatorPane progressIndicator;

	/**
	 * Called on every chart change with the crosshair values; stays null until
	 * setCrosshairValueChangedListener is called, and while null nothing is reported.
	 */
	private CrosshairValueChangedListener crosshairValueChangedListener;

	/**
	 * Set once in the constructor: a DateAxis for Time, an UnzoomableNumberAxis for every other x
	 * axis type.
	 */
	private ValueAxis xAxis;

	/**
	 * One plot range axis per configured YAxis, created on demand by getOrCreateNumberAxis and
	 * emptied by initAxes. The bimap also gives the YAxis for a plot axis.
	 */
	private final BiMap<YAxis, UnzoomableNumberAxis> yAxesToNumberAxisMap = HashBiMap.create();

	/**
	 * The group's current dataset. initAxes puts an empty one here, and each draw replaces it with
	 * a newly filled one.
	 */
	private final Map<SeriesGroup, XYDataset> seriesGroupDatasets = new HashMap<SeriesGroup, XYDataset>();
	/**
	 * The plot dataset index of each group. initAxes hands these out after the indexes claimed by
	 * the addon skins.
	 */
	private final Map<SeriesGroup, Integer> seriesGroupIndexes = new HashMap<SeriesGroup, Integer>();
	/**
	 * Renderer of each group, looked up by draw to style each series it adds.
	 */
	private final BiMap<SeriesGroup, XYItemRenderer> seriesGroupRenderers = HashBiMap.create();
	/**
	 * Axis prefs recorded by the last draw. The public updateAxisBounds() reads them to apply
	 * preferred lower and upper ranges.
	 */
	private final Map<ValueAxis, AxisViewPrefs> axisViewPreferences = new HashMap<ValueAxis, AxisViewPrefs>();

	/**
	 * Insertion order keeps addons in the order given by chartView.getAddons(), so they claim
	 * dataset indexes, draw and clear in the same order each time.
	 */
	private final Map<IChartViewAddon<?>, IChartViewAddonSkin<?>> addonSkins = new LinkedHashMap<>();

	/**
	 * Cluster meta value of the last clicked point. NaN means no selection. applySeriesStyle grays
	 * out points of every other cluster while this is finite.
	 */
	private double mouseSelectionClusterValue = Double.NaN;

	/**
	 * Only builds the parts that do not depend on the Y axes. Range axes and datasets come later
	 * from initAxes.
	 */
	public XYChartViewSkin(Chart2DView chartView) {
		super(chartView);

		Chart2D config = chartView.getConfig();
		XAxisType xAxisType = config.getXAxisType();
		String xAxisTitle = config.getLocalXAxisTitle();

		xAxis = null;
		if (xAxisType == XAxisType.Time) {
			DateAxis dateAxis = new DateAxis(xAxisTitle);
			dateAxis.setStandardTickUnits(ChartUtils.createStandardDateTickUnits(TimeZone.getDefault(), Locale.getDefault()));
			xAxis = dateAxis;
		} else if (xAxisType == XAxisType.Duration) {
			// With no unit configured, durations are shown in days. createSeries uses the same
			// default, so the axis title and the x values agree.
			MeasuringUnit xAxisMU = config.getXAxisResultMU();
			if (xAxisMU == null) {
				xAxisMU = Time.DAY;
			}
			String timeMU = xAxisMU.getDisplayUnitText();
			String durationTitle = null;
			if (xAxisTitle != null) {
				// Title "Load" with unit text "u" becomes "Load [u]". With no title it is just
				// "[u]".
				durationTitle = String.format("%s [%s]", xAxisTitle, timeMU);
			} else {
				durationTitle = String.format("[%s]", timeMU);
			}
			// Zero is not forced into the range, so durations that start far from zero still fill
			// the axis.
			xAxis = new UnzoomableNumberAxis(durationTitle);
			((UnzoomableNumberAxis) xAxis).setAutoRangeIncludesZero(false);
		} else {
			xAxis = new UnzoomableNumberAxis(xAxisTitle);
		}

		// Leaves 2% of the data span as empty space at each end of the x axis.
		xAxis.setLowerMargin(0.02);
		xAxis.setUpperMargin(0.02);

		// Starts with no dataset, range axis or renderer. initAxes adds these per YAxis and
		// SeriesGroup.
		plot = new UnzoomableXYPlot(null, xAxis, null, null);
		chart = new JFreeChart(getSkinnable().getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);

		// initCrosshair runs after the theme, so its crosshair strokes and paints are the ones
		// left on the plot.
		DefaultJFreeChartTheme.getChartTheme().apply(chart);

		// Enable panning
		plot.setDomainPannable(true);
		plot.setRangePannable(true);

		initCrosshair();

		chartViewer = new ChartViewer(chart);
		// Click handling drives the cluster selection kept in mouseSelectionClusterValue.
		chartViewer.addChartMouseListener(new ClickedIndexMouseListeneFX());

		progressIndicator = new ProgressIndicatorPane(chartViewer);
		getChildren().add(progressIndicator);

		// Create skins for addons
		for (IChartViewAddon<?> addon : chartView.getAddons()) {
			// An addon may return null. Such addons get no entry and take no part in later
			// initAxes, draw or removeAllSeries calls.
			IChartViewAddonSkin<?> addonSkin = addon.createSkin(this);
			if (addonSkin != null) {
				addonSkins.put(addon, addonSkin);
			}
		}
	}

	/**
	 * Semi-transparent blue: alpha 150 out of 255.
	 */
	private void initCrosshair() {
		Color color = new Color(50, 126, 203, 150);

		plot.setDomainCrosshairStroke(LineType.ShortDash.createStroke(1));
		plot.setRangeCrosshairStroke(LineType.ShortDash.createStroke(1));
		plot.setDomainCrosshairPaint(color);
		plot.setRangeCrosshairPaint(color);
		plot.setDomainCrosshairVisible(true);
		// A horizontal crosshair only helps on Variable charts. Time and Duration charts show only
		// the vertical line.
		if (getSkinnable().getConfig().getXAxisType() == XAxisType.Variable) {
			plot.setRangeCrosshairVisible(true);
		}

		// Fires on any chart change, not only on crosshair moves, so the listener can get the same
		// values many times in a row.
		chart.addChangeListener(e -> {
			if (crosshairValueChangedListener != null) {
				double xVal = plot.getDomainCrosshairValue();
				double yVal = plot.getRangeCrosshairValue();
				// For Time and Duration axes, the x value is also passed as an Instant, truncated
				// to whole epoch milliseconds (1500.7 becomes 1500 ms).
				if (getSkinnable().getConfig().getXAxisType() != XAxisType.Variable) {
					Instant ts = Instant.ofEpochMilli((long) xVal);
					crosshairValueChangedListener.valueChanged(ts, xVal, yVal);
				} else {
					crosshairValueChangedListener.valueChanged(null, xVal, yVal);
				}
			}
		});
	}

	@Override
	public void updateChartConfig() throws IllegalConfigException {
		// Re-initialize axes as they might have changed with new config:
		initAxes(getSkinnable().getConfig().getYAxes());
	}

	@Override
	public ChartViewer getViewContent() {
		return chartViewer;
	}

	public UnzoomableXYPlot getPlot() {
		return plot;
	}

	@Override
	public void setCrosshairValueChangedListener(CrosshairValueChangedListener listener) {
		crosshairValueChangedListener = listener;
	}

	@Override
	public void setCrosshairPosition(double xVal, Double yVal) {
		// Plot events are muted while both values are set. Restoring the flag lets at most one
		// change event out, so the listener does not see a half-updated position.
		boolean notify = plot.isNotify();
		plot.setNotify(false);
		plot.setDomainCrosshairValue(xVal);
		// A null yVal leaves the horizontal crosshair where it was.
		if (yVal != null) {
			plot.setRangeCrosshairValue(yVal);
		}
		plot.setNotify(notify);
	}

	@Override
	public ProgressIndicatorPane getProgressIndicatorPane() {
		return progressIndicator;
	}

	@Override
	public Object getExportableElement() {
		return chart;
	}

	/**
	 * Returns the axis's current bounds, which include any zoom or pan.
	 */
	public Pair<Double, Double> getXAxisBounds() {
		return new Pair<>(xAxis.getLowerBound(), xAxis.getUpperBound());
	}

	@Override
	public void clearSelection() {
		// Only clears the selection. The dimmed colors stay until the next draw.
		mouseSelectionClusterValue = Double.NaN;
	}

	public void unzoom() {
		plot.unzoomAxes();
	}

	public void resetZoom() {
		plot.resetAxesZoom();
	}

	public boolean canUnzoom() {
		return plot.canUnzoom();
	}

	/**
	 * Rebuilds every range axis, dataset and renderer from scratch for the given Y axes. Chart
	 * events stay muted throughout and the previous flag is restored on both normal exits. The
	 * maps are cleared, so groups from an older config are no longer looked up by draw.
	 */
	public void initAxes(Collection<YAxis> yAxes) throws IllegalConfigException {

		boolean notify = chart.isNotify();
		chart.setNotify(false);

		plot.clearRangeAxes();
		yAxesToNumberAxisMap.clear();
		seriesGroupDatasets.clear();
		seriesGroupIndexes.clear();
		seriesGroupRenderers.clear();

		// Initialize addons, it could contain new axes:
		// and add the addon Y-Axes:
		int datasetIndex = 0;
		// Addon skins claim dataset indexes first. Each one returns the next free index, so series
		// groups are numbered after all addon datasets. For example, if two addons take 0 and 1,
		// the first group gets 2.
		for (IChartViewAddonSkin<?> addonSkin : addonSkins.values()) {
			datasetIndex = addonSkin.initAxes(datasetIndex, yAxes);
		}

		XAxisType xAxisType = getSkinnable().getConfig().getXAxisType();

		// With no Y axes, only addon datasets exist.
		if (yAxes.isEmpty()) {
			chart.setNotify(notify);
			return;
		}

		for (YAxis yAxis : yAxes) {
			// A Y axis with no groups and no series gets no number axis, so getNumberAxis returns
			// null for it.
			if (yAxis.getSeriesGroups().isEmpty() && yAxis.getSeries().isEmpty()) {
				continue;
			}

			UnzoomableNumberAxis valuesAxis = getOrCreateNumberAxis(yAxis);

			// Create variable series groups:
			for (SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
				XYDataset dataset = null;
				XYItemRenderer renderer = null;
				// Line groups work with any x axis type. Area and StackedArea groups need a Time x
				// axis and throw IllegalConfigException otherwise.
				switch (seriesGroup.getType()) {
					case Line:
						if (xAxisType == XAxisType.Time) {
							dataset = new FixedLengthTimeSeriesCollection(TimeZone.getTimeZone("UTC"));
							renderer = new EfficientXYLineAndShapeRenderer();
							renderer.setDefaultToolTipGenerator(new XYChartTooltipGenerator(yAxis, getSkinnable()));
						} else {
							// Non-time lines use the optional-shape renderer. applySeriesStyle can
							// give each of its points its own color on Variable charts.
							dataset = new XYSeriesCollection();
							renderer = new EfficientXYLineAndOptionalShapeRenderer();
							renderer.setDefaultToolTipGenerator(new XYChartTooltipGenerator(yAxis, getSkinnable()));
						}
						break;
					case Area:
						if (xAxisType == XAxisType.Time) {
							dataset = new FixedLengthTimeTableXYDataset(TimeZone.getTimeZone("UTC"));
							renderer = new EfficientXYAreaRenderer();
							renderer.setDefaultToolTipGenerator(new XYChartTooltipGenerator(yAxis, getSkinnable()));
						}  else {
							throw new IllegalConfigException(Messages.chart_renderers_XYChartRenderer_Area_renderer_not_compatible);
						}
						break;
					case StackedArea:
						if (xAxisType == XAxisType.Time) {
							dataset = new FixedLengthTimeTableXYDataset(TimeZone.getTimeZone("UTC"));
							renderer = new EfficientStackedXYAreaRenderer();
							renderer.setDefaultToolTipGenerator(new XYChartTooltipGenerator(yAxis, getSkinnable()));
						} else {
							throw new IllegalConfigException(Messages.chart_renderers_XYChartRenderer_Area_renderer_not_compatible);
						}
						break;
				}

				// The default value label is the y value in the default number format. NaN or
				// infinite y gives a null label, so no text is drawn.
				renderer.setDefaultItemLabelGenerator(new XYItemLabelGenerator() {
					@Override
					public String generateLabel(XYDataset dataset, int series, int item) {
						double d = dataset.getYValue(series, item);

						return Double.isFinite(d) ? NumberFormats.DEFAULT_DOUBLE.format(d) : null;
					}
				});

				((AbstractXYItemRenderer) renderer).setDefaultEntityRadius(10);

				seriesGroupDatasets.put(seriesGroup, dataset);
				seriesGroupIndexes.put(seriesGroup, datasetIndex);
				seriesGroupRenderers.put(seriesGroup, renderer);

				// Post-increment gives the next group the next dataset index. The dataset is drawn
				// against this Y axis's range axis.
				addDatasetToNumberAxis(datasetIndex++, dataset, valuesAxis, renderer);
			}
		}

		chart.setNotify(notify);
	}

	/**
	 * Returns null for a Y axis that initAxes skipped or that has not been created yet.
	 */
	public UnzoomableNumberAxis getNumberAxis(YAxis yAxis) {
		return yAxesToNumberAxisMap.get(yAxis);
	}

	/**
	 * Returns the existing axis for yAxis or appends a new one after the plot's current range
	 * axes. The new index is the current range axis count, so three existing axes give the new one
	 * index 3.
	 */
	public UnzoomableNumberAxis getOrCreateNumberAxis(YAxis yAxis) {
		UnzoomableNumberAxis numberAxis = yAxesToNumberAxisMap.get(yAxis);
		if (numberAxis != null) {
			return numberAxis;
		}

		UnzoomableNumberAxis valueAxis = new UnzoomableNumberAxis(yAxis.getLocalTitle());


		DefaultJFreeChartTheme.getChartTheme().applyToRangeAxis(valueAxis);

		int yAxisIndex = plot.getRangeAxisCount();
		plot.setRangeAxis(yAxisIndex, valueAxis);
		plot.setRangeAxisLocation(yAxisIndex, yAxis.getAxisLocation() == YAxisLocation.Left ? AxisLocation.BOTTOM_OR_LEFT : AxisLocation.BOTTOM_OR_RIGHT);

		if (yAxis.getAxisLocation() == YAxisLocation.Right) {
			// Turns the label 180 degrees, so right-side titles face the other way from left-side
			// ones.
			valueAxis.setLabelAngle(Math.PI);
		}

		// A Y axis color tints both the axis label and the tick labels.
		if (yAxis.getColor() != null) {
			Paint awtColor = FXUtils.getAwtColor(yAxis.getColor());
			valueAxis.setLabelPaint(awtColor);
			valueAxis.setTickLabelPaint(awtColor);
		}

		valueAxis.setAutoRangeIncludesZero(false);
		yAxesToNumberAxisMap.put(yAxis, valueAxis);

		return valueAxis;
	}

	/**
	 * Returns null instead of a negative index when the axis is not on the plot.
	 */
	public Integer getNumberAxisIndex(NumberAxis numberAxis) {
		int index = plot.getRangeAxisIndex(numberAxis);
		return index >= 0 ? index : null;
	}

	/**
	 * numberAxis must already be a range axis of the plot. A null index cannot be unboxed to int.
	 * The renderer and dataset share datasetIndex, and that index is then bound to the axis.
	 */
	public void addDatasetToNumberAxis(int datasetIndex, XYDataset dataset, UnzoomableNumberAxis numberAxis, XYItemRenderer renderer) {
		int numberAxisIndex = getNumberAxisIndex(numberAxis);
		plot.setRenderer(datasetIndex, renderer);
		plot.setDataset(datasetIndex, dataset);
		plot.mapDatasetToRangeAxis(datasetIndex, numberAxisIndex);
	}

	private void applyAxisPrefs(AxisViewPrefs prefs) {
		// Prefs that name a Y axis relabel that axis's number axis. Prefs without one relabel the
		// x axis.
		ValueAxis axis = prefs.getYAxis() != null ? yAxesToNumberAxisMap.get(prefs.getYAxis()) : xAxis;
		axis.setLabel(prefs.getFullTitle());
	}

	public void updateAxisBounds() {
		updateAxisBounds(axisViewPreferences);
	}

	/**
	 * Pass 1 finds, for each dataset, the min and max of x and y over points where both are
	 * finite, and merges them per plot axis. Pass 2 touches only axes listed in preferences; every
	 * other axis keeps its current range settings.
	 */
	private void updateAxisBounds(Map<ValueAxis, AxisViewPrefs> preferences) {
		int datasets = plot.getDatasetCount();

		Map<ValueAxis, Pair<Double, Double>> axesBounds = new HashMap<>();
		for (int datasetIndex = 0; datasetIndex < datasets; datasetIndex++) {
			XYDataset dataset = plot.getDataset(datasetIndex);
			ValueAxis rangeAxis = plot.getRangeAxisForDataset(datasetIndex);
			ValueAxis domainAxis = plot.getDomainAxisForDataset(datasetIndex);

			int seriesCount = dataset.getSeriesCount();
			Double maxY = null;
			Double minY = null;
			Double maxX = null;
			Double minX = null;
			for (int series = 0; series < seriesCount; series++) {
				int itemsCount = dataset.getItemCount(series);
				for (int item = 0; item < itemsCount; item++) {
					double x = dataset.getXValue(series, item);
					double y = dataset.getYValue(series, item);
					if (Double.isFinite(x) && Double.isFinite(y)) {
						if (minX == null || x < minX) {
							minX = x;
						}
						if (maxX == null || x > maxX) {
							maxX = x;
						}

						if (minY == null || y < minY) {
							minY = y;
						}
						if (maxY == null || y > maxY) {
							maxY = y;
						}
					}
				}
			}
			// minY is non-null only if at least one finite point was seen. Datasets that are empty
			// or hold only NaN points leave the axis bounds untouched.
			if (minY != null) {
				// Datasets that share an axis widen its bounds. For example, 0..5 and 3..9 on one
				// axis merge to 0..9.
				Pair<Double, Double> domainAxisBounds = axesBounds.get(domainAxis);
				if (domainAxisBounds == null) {
					domainAxisBounds = new Pair<Double, Double>(minX, maxX);
				} else {
					Double prevMin = domainAxisBounds.getKey();
					Double prevMax = domainAxisBounds.getValue();
					Double newMin = prevMin != null ? Math.min(prevMin, minX) : minX;
					Double newMax = prevMax != null ? Math.max(prevMax, maxX) : maxX;
					domainAxisBounds = new Pair<>(newMin, newMax);
				}
				axesBounds.put(domainAxis, domainAxisBounds);

				Pair<Double, Double> rangeAxisBounds = axesBounds.get(rangeAxis);
				if (rangeAxisBounds == null) {
					rangeAxisBounds = new Pair<Double, Double>(minY, maxY);
				} else {
					Double prevMin = rangeAxisBounds.getKey();
					Double prevMax = rangeAxisBounds.getValue();
					Double newMin = prevMin != null ? Math.min(prevMin, minY) : minY;
					Double newMax = prevMax != null ? Math.max(prevMax, maxY) : maxY;
					rangeAxisBounds = new Pair<>(newMin, newMax);
				}
				axesBounds.put(rangeAxis, rangeAxisBounds);
			}
		}

		// Zoom out bounds if range axis was specific in the prefs
		for (Map.Entry<ValueAxis, AxisViewPrefs> axisPrefs : preferences.entrySet()) {
			ValueAxis axis = axisPrefs.getKey();

			if (axis instanceof NumberAxis) {
				NumberAxis axisImpl = (NumberAxis) axis;
				axisImpl.setAutoRangeIncludesZero(false);
			}

			Pair<Double, Double> bounds = axesBounds.get(axis);
			AxisViewPrefs prefs = axisPrefs.getValue();
			Double lowerBound = bounds != null ? bounds.getKey() : null;
			Double upperBound = bounds != null ? bounds.getValue() : null;
			// Pads the data span by 2% on each side. For data 10..60 the span is 50, giving 9..61.
			// For data 0..50 the lower bound would be -1, but it is clamped back to 0 because the
			// data never went negative.
			if (lowerBound != null && upperBound != null) {
				// Zoom out
				final double MAX_ZOOM_OUT_FACTOR = 0.02;

				double delta = upperBound - lowerBound;
				boolean negitvLowerBound = lowerBound < 0;
				lowerBound -= delta * MAX_ZOOM_OUT_FACTOR;
				// Set lower bound >= 0 if it was before:
				if (!negitvLowerBound) {
					lowerBound = Math.max(0, lowerBound);
				}
				upperBound += delta * MAX_ZOOM_OUT_FACTOR;

			}

			// A preferred lower range wins when there is no data bound or when it stays below the
			// upper bound. With bounds 9..61, a preferred lower range of 0 gives 0..61, and a
			// preferred lower range of 70 is ignored.
			if (prefs.getLowerRange() != null && (lowerBound == null || prefs.getLowerRange() < upperBound)) {
				lowerBound = prefs.getLowerRange();
			}
			// The same rule for the upper range: it must stay above the lower bound already
			// chosen. With 0..61, a preferred upper range of 100 gives 0..100.
			if (prefs.getUpperRange() != null && (upperBound == null || prefs.getUpperRange() > lowerBound)) {
				upperBound = prefs.getUpperRange();
			}

			boolean autoRange = lowerBound != null && upperBound != null;
			axis.setAutoRange(autoRange);
			// Unzoomable axes receive the bounds through their original-bound setters. Other axes
			// get their range set directly.
			if (axis instanceof UnzoomableNumberAxis) {
				UnzoomableNumberAxis una = (UnzoomableNumberAxis) axis;
				una.setOriginalLowerBound(lowerBound);
				una.setOriginalUpperBound(upperBound);
			} else {
				axis.setLowerBound(lowerBound);
				axis.setUpperBound(upperBound);
			}
		}
	}

	/**
	 * Empties each group dataset in place, according to its concrete type. Any other dataset type
	 * throws IllegalArgumentException. Addon skins are then asked to clear their own series.
	 */
	protected void removeAllSeries() {
		for (XYDataset dataset : seriesGroupDatasets.values()) {
			if (dataset instanceof FixedLengthTimeSeriesCollection) {
				((FixedLengthTimeSeriesCollection) dataset).removeAllSeries();
			} else if (dataset instanceof XYSeriesCollection) {
				((XYSeriesCollection) dataset).removeAllSeries();
			} else if (dataset instanceof FixedLengthTimeTableXYDataset) {
				((FixedLengthTimeTableXYDataset) dataset).removeAllSeries();
			} else {
				throw new IllegalArgumentException(Messages.chart_renderers_XYChartRenderer_Dataset_type_not_supported);
			}
		}

		for (IChartViewAddonSkin<?> addonSkin : addonSkins.values()) {
			addonSkin.removeAllSeries();
		}
	}

	@Override
	public void draw(Chart2DDrawData chartDrawData) {
		// Drawing stops when the skin is no longer attached to a control.
		if (getSkinnable() == null) {
			return;
		}

		// Plot events are muted so the many changes below produce one redraw when the flag is
		// restored at the end.
		boolean saved = plot.isNotify();
		plot.setNotify(false);

		removeAllSeries();

		// Markers are rebuilt on every draw from the current value bounds and notes.
		plot.clearRangeMarkers();
		plot.clearDomainMarkers();

		ComplexRaster raster = chartDrawData.getRaster();
		Chart2D config = getSkinnable().getConfig();
		Chart2DViewPrefs viewPrefs = getSkinnable().getViewPrefs();
		StructureObject structureObject = getSkinnable().getStructureObject();

		// Series are collected per group and only go into datasets after every series is built.
		Map<SeriesGroup, List<Series>> newSeries = new HashMap<SeriesGroup, List<Series>>();

		// Row is the Y axis prefs, column is a values bound, and the cell holds the series that
		// share that bound on that axis. This gives one marker set per bound and axis, whose label
		// names all those series.
		Table<AxisViewPrefs, ValuesBounds, List<Series2DViewPrefs>> visibleValuesBounds = HashBasedTable.create();

		// Disable all axes
		yAxesToNumberAxisMap.values().forEach(a -> a.setVisible(false));

		// Draw addons

		for (IChartViewAddonSkin<?> addonSkin : addonSkins.values()) {
			// Addons draw before the main series.
			addonSkin.draw(chartDrawData);
		}

		for (Series2DViewPrefs seriesViewPrefs : chartDrawData.getSeriesViewPrefs()) {
			List<SeriesPoint> seriesPoints = chartDrawData.getSeriesPoints(seriesViewPrefs);

			VarSeries2D varSeries = seriesViewPrefs.getSeries();
			SeriesGroup seriesGroup = varSeries.getSeriesGroup();
			YAxis yAxis = varSeries.getYAxis();
			// Every drawn series needs view prefs for its Y axis. Without them, get() throws
			// NoSuchElementException.
			AxisViewPrefs yAxisViewPrefs = viewPrefs.getYAxesViewPrefs().stream().filter(y -> y.getYAxis().equals(yAxis)).findAny().get();

			// Enable Y-Axis.
			// TODO: Enable only once for each yAxis
			getNumberAxis(yAxis).setVisible(true);

			String seriesTitle = createSeriesTitle(seriesViewPrefs);
			Series series = createSeries(seriesGroup, seriesTitle, seriesPoints, raster);

			List<Series> seriesList = newSeries.get(seriesGroup);
			if (seriesList == null) {
				seriesList = new LinkedList<Series>();
				newSeries.put(seriesGroup, seriesList);
			}

			XYItemRenderer renderer = seriesGroupRenderers.get(varSeries.getSeriesGroup());
			seriesList.add(series);

			// The index passed to applySeriesStyle is the series' position in its group list.
			// Series are later added to the dataset in the same order, so styles and dataset
			// series line up.
			applySeriesStyle(renderer, seriesList.size() - 1, seriesPoints, seriesViewPrefs);

			// Bounds are collected only when the series asks for them and its variable instance
			// has result bounds.
			if (seriesViewPrefs.isShowValuesBounds() && seriesViewPrefs.getVariableInstance().getResultValuesBounds() != null) {
				ValuesBounds valuesBounds = seriesViewPrefs.getVariableInstance().getResultValuesBounds();
				List<Series2DViewPrefs> boundsSeriesPrefs = visibleValuesBounds.get(yAxisViewPrefs, valuesBounds);
				if (boundsSeriesPrefs == null) {
					boundsSeriesPrefs = new LinkedList<Series2DViewPrefs>();
					visibleValuesBounds.put(yAxisViewPrefs, valuesBounds, boundsSeriesPrefs);
				}
				boundsSeriesPrefs.add(seriesViewPrefs);
			}

		}

		axisViewPreferences.clear();
		// X axis prefs count only on Variable charts.
		if (viewPrefs.getXAxisViewPrefs() != null && config.getXAxisType() == XAxisType.Variable) {
			applyAxisPrefs(viewPrefs.getXAxisViewPrefs());
			axisViewPreferences.put(xAxis, viewPrefs.getXAxisViewPrefs());
		}

		for (AxisViewPrefs axisViewPref : viewPrefs.getYAxesViewPrefs()) {
			applyAxisPrefs(axisViewPref);
			// Stored by number axis so updateAxisBounds can find the prefs for each plot axis.
			axisViewPreferences.put(yAxesToNumberAxisMap.get(axisViewPref.getYAxis()), axisViewPref);

			for (Map.Entry<ValuesBounds, List<Series2DViewPrefs>> boundsPrefs : visibleValuesBounds.row(axisViewPref).entrySet()) {
				ValuesBounds valuesBounds = boundsPrefs.getKey();

				// Joins up to four series titles, then ends with "...". For series A to E this
				// gives "A, B, C, D, ...".
				String seriesNames = "";
				int index = 0;
				for (Series2DViewPrefs svp : boundsPrefs.getValue()) {
					if (index > 0) {
						seriesNames += ", ";
					}
					if (index > 3) {
						seriesNames += "...";
						break;
					}
					seriesNames += createSeriesTitle(svp);

					index++;
				}

				// Markers take the Y axis color, or black if the axis has none.
				javafx.scene.paint.Color markerColor = axisViewPref.getYAxis().getColor() != null ? axisViewPref.getYAxis().getColor() : javafx.scene.paint.Color.BLACK;

				// One marker is added per distinct dataset index. Each copy is drawn against that
				// dataset's range axis, and the set makes sure no index is added twice.
				Set<Integer> datasetMarkerIndexes = new TreeSet<>();
				for (Series2DViewPrefs series : boundsPrefs.getValue()) {
					datasetMarkerIndexes.add(seriesGroupIndexes.get(series.getSeries().getSeriesGroup()));
				}

				if (valuesBounds.getHighLimit() != null) {
					// Converts the limit from the bound's own unit into the unit shown on this
					// axis.
					double highLimit = axisViewPref.getMeasuringUnit().convert(valuesBounds.getHighLimit(), valuesBounds.getMeasuringUnit());
					String boundsLabel = String.format("⤒  %s (%s)", valuesBounds.getName(), seriesNames);

					ValueMarker valuemarker = new ValueMarker(highLimit);
					valuemarker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
					valuemarker.setPaint(FXUtils.getAwtColor(markerColor));
					valuemarker.setStroke(LineType.ShortDash.createStroke(1));
					valuemarker.setLabel(boundsLabel);
					valuemarker.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
					valuemarker.setLabelPaint(FXUtils.getAwtColor(markerColor));
					// Alpha 0 makes the label background fully transparent.
					valuemarker.setLabelBackgroundColor(new Color(1, 1, 1, 0));
					// High and low markers use mirrored label anchors, so their texts sit on
					// opposite sides of their lines.
					valuemarker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
					valuemarker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);

					for (Integer datasetMarkerIndex : datasetMarkerIndexes) {
						plot.addRangeMarker(datasetMarkerIndex, valuemarker, Layer.BACKGROUND);
					}
				}

				if (valuesBounds.getLowLimit() != null) {
					// Same conversion as for the high limit, applied to the low limit.
					double highLimit = axisViewPref.getMeasuringUnit().convert(valuesBounds.getLowLimit(), valuesBounds.getMeasuringUnit());
					String boundsLabel = String.format("⤓  %s  (%s)", valuesBounds.getName(), seriesNames);

					ValueMarker valuemarker = new ValueMarker(highLimit);
					valuemarker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
					valuemarker.setPaint(FXUtils.getAwtColor(markerColor));
					valuemarker.setStroke(LineType.ShortDash.createStroke(1));
					valuemarker.setLabel(boundsLabel);
					valuemarker.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
					valuemarker.setLabelPaint(FXUtils.getAwtColor(markerColor));
					valuemarker.setLabelBackgroundColor(new Color(1, 1, 1, 0));
					valuemarker.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
					valuemarker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
					for (Integer datasetMarkerIndex : datasetMarkerIndexes) {
						plot.addRangeMarker(datasetMarkerIndex, valuemarker, Layer.BACKGROUND);
					}
				}
			}
		}

		// Show Notes
		for (Note note : chartDrawData.getNotes()) {
			// A note with no end is open. Its interval runs to Long.MAX_VALUE milliseconds, past
			// any data, and its label is anchored at the left edge with a 5-unit offset. Closed
			// notes anchor their label at the right edge.
			boolean openNote = note.getTo() == null;

			// Note times are epoch milliseconds, the same scale as the Time x axis values.
			IntervalMarker intervalMarker = new IntervalMarker(note.getFrom().toEpochMilli(), openNote ? Long.MAX_VALUE : note.getTo().toEpochMilli());
			intervalMarker.setLabelOffsetType(LengthAdjustmentType.EXPAND);

			String text = note.getLocalName();
			// A note from another structure object gets that object's text on a second line.
			if (!note.getStructureObject().equals(structureObject)) {
				text = String.format("%s\r\n(%s)", text, note.getStructureObject());
			}
			// The fill is the note type's text fill at 40% opacity, with the same color at full
			// opacity as the outline. The text fill must be a JavaFX Color for the cast to
			// succeed.
			intervalMarker.setPaint(FXUtils.getAwtColor(((javafx.scene.paint.Color) note.getType().getTextFill()).deriveColor(1, 1, 1, 0.4)));
			intervalMarker.setLabel(text);
			intervalMarker.setOutlinePaint(FXUtils.getAwtColor(note.getType().getTextFill()));
			intervalMarker.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
			intervalMarker.setLabelPaint(FXUtils.getAwtColor(javafx.scene.paint.Color.BLACK));
			intervalMarker.setLabelAnchor(openNote ? RectangleAnchor.TOP_LEFT : RectangleAnchor.TOP_RIGHT);
			intervalMarker.setLabelBackgroundColor(new Color(1, 1, 1, 0));
			if (openNote) {
				intervalMarker.setLabelOffset(new RectangleInsets(0, -5, 0, 0));
			}
			intervalMarker.setLabelTextAnchor(TextAnchor.TOP_LEFT);

			plot.addDomainMarker(intervalMarker, Layer.BACKGROUND);
		}

		// We have all the series to add now
		for (Map.Entry<SeriesGroup, List<Series>> ns : newSeries.entrySet()) {
			SeriesGroup seriesGroup = ns.getKey();

			XYDataset oldDataset = seriesGroupDatasets.get(seriesGroup);
			XYDataset dataset = null;
			if (oldDataset instanceof FixedLengthTimeSeriesCollection) {
				dataset = new FixedLengthTimeSeriesCollection(TimeZone.getTimeZone("UTC"));
			} else if (oldDataset instanceof XYSeriesCollection) {
				dataset = new XYSeriesCollection();
			} else if (oldDataset instanceof FixedLengthTimeTableXYDataset) {
				dataset = new FixedLengthTimeTableXYDataset(TimeZone.getTimeZone("UTC"));
			}

			Integer datasetIndex = seriesGroupIndexes.get(seriesGroup);
			for (Series series : ns.getValue()) {
				addSeriesToDataSet(dataset, series);
			}

			seriesGroupDatasets.put(seriesGroup, dataset);
			plot.setDataset(datasetIndex, dataset);
		}


		// Bounds are computed after the new datasets are in place. A zoom the plot can undo is
		// reapplied; otherwise the zoom is reset to the new bounds.
		updateAxisBounds();
		if (plot.canUnzoom()) {
			plot.applyLastZoom();
		} else {
			plot.resetAxesZoom();
		}

		// Restoring the saved flag lets the whole draw show up as one plot change.
		plot.setNotify(saved);
	}

	/**
	 * Builds one series from the points in the shape its group's dataset expects for the current x
	 * axis type.
	 */
	private Series createSeries(SeriesGroup seriesGroup, String seriesName, List<SeriesPoint> points, ComplexRaster complexRaster) {
		XAxisType xAxisType = getSkinnable().getConfig().getXAxisType();
		if (xAxisType == XAxisType.Time) {
			FixedLengthTimeSeries timeSeries = new FixedLengthTimeSeries(points, seriesName);
			return timeSeries;
		} else if (xAxisType == XAxisType.Duration) {
			XYTimeSeries durationSeries = new XYTimeSeries(seriesName, false);
			// An empty point list gives an empty series before any raster lookup.
			if (points.isEmpty()) {
				return durationSeries;
			}
			// Only the first point is checked. If it has a timestamp, every point is treated as
			// timed and must have one.
			if (points.get(0).getTimestamp() != null) {
				MeasuringUnit durationMU = getSkinnable().getConfig().getXAxisResultMU();
				if (durationMU == null) {
					durationMU = Time.DAY;
				}
				// x becomes the time elapsed since the start of the raster period that holds the
				// first point, measured in local virtual-zone time. Whole milliseconds are counted
				// (truncated) and then converted into the axis unit. For example, a point 12 hours
				// after the raster start gives 43 200 000 ms, which the unit conversion turns into
				// the axis value.
				Instant startTime = complexRaster.getRasterBegin(Instant.ofEpochMilli(points.get(0).getTimestamp())).minusNanos(1);
				OffsetDateTime localStartTime = VirtualZone.INSTANCE.getOffsetDateTime(startTime);
				for (SeriesPoint point : points) {
					Instant timestamp = Instant.ofEpochMilli(point.getTimestamp());
					long millisecondsSinceBegin = ChronoUnit.MILLIS.between(localStartTime, VirtualZone.INSTANCE.getOffsetDateTime(timestamp));
					double daysSinceBegin = durationMU.convert(millisecondsSinceBegin, Time.MILLISECOND);
					durationSeries.add(daysSinceBegin, point.getYValue(), timestamp, null);
				}
			} else {
				// Untimed points keep their own x values.
				for (SeriesPoint point : points) {
					durationSeries.add(point.getXValue(), point.getYValue(), null, null);
				}
			}
			return durationSeries;
		} else {
			XYTimeSeries xySeries = new XYTimeSeries(seriesName, false);
			// Only a SeriesPointList carries a per-point cluster meta value. Other lists give null
			// clusters, so clicks on their points cannot select a cluster.
			SeriesPointList spl = points instanceof SeriesPointList ? ((SeriesPointList) points) : null;

			int index = 0;
			for (SeriesPoint point : points) {
				Double cluster = spl != null ? spl.getMetaValue(index) : null;
				xySeries.add(point.getXValue(), point.getYValue(), Instant.ofEpochMilli(point.getTimestamp()), cluster);
				index++;
			}

			return xySeries;
		}
	}

	/**
	 * Sets the paint, stroke, shape and value labels of series seriesIndex on the renderer. The
	 * same index must be used when the series is later added to the dataset.
	 */
	private void applySeriesStyle(XYItemRenderer renderer, int seriesIndex, List<SeriesPoint> points, Series2DViewPrefs viewPrefs) {
		if (renderer instanceof XYLineAndShapeRenderer) {
			int itemsCount = points.size();
			XYLineAndShapeRenderer lineAndShapeRenderer = (XYLineAndShapeRenderer) renderer;
			// Line width defaults to 1. A line type that yields a null stroke hides the line.
			Stroke stroke = viewPrefs.getLineType().createStroke(viewPrefs.getLineWidth() != null ? viewPrefs.getLineWidth() : 1);

			Color color = viewPrefs.getAwtColor();
			if (color != null) {
				lineAndShapeRenderer.setSeriesPaint(seriesIndex, color);
			}

			// Per-point colors apply only on Variable charts with the optional-shape renderer and
			// a series color. Earlier points are lighter, and the last few are darker.
			if (color != null && lineAndShapeRenderer instanceof EfficientXYLineAndOptionalShapeRenderer && getSkinnable().getConfig().getXAxisType() == XAxisType.Variable) {
				EfficientXYLineAndOptionalShapeRenderer optionalShapeRenderer = (EfficientXYLineAndOptionalShapeRenderer) lineAndShapeRenderer;

				SeriesPointList spl = points instanceof SeriesPointList ? ((SeriesPointList) points) : null;

				for (int item = 0; item < itemsCount; item++) {
					Color derivedColor = getXYItemColor(color, item, itemsCount);

					// With a clustering variable and a selected cluster, points of the selected
					// cluster keep the base color and all others are grayed. This needs a
					// SeriesPointList for the meta values.
					if (getSkinnable().getConfig().getClusteringVariable() != null && Double.isFinite(mouseSelectionClusterValue)) {
						double clusterDval = spl.getMetaValue(item);

						boolean matchingCluster = clusterDval == mouseSelectionClusterValue;
						derivedColor = matchingCluster ? color : gray(derivedColor);
					}
					optionalShapeRenderer.setItemPaint(seriesIndex, item, derivedColor);
					optionalShapeRenderer.setItemFillPaint(seriesIndex, item, derivedColor);
				}
			}

			if (stroke != null) {
				lineAndShapeRenderer.setSeriesLinesVisible(seriesIndex, true);
				lineAndShapeRenderer.setSeriesStroke(seriesIndex, stroke);
			} else { // No line
				lineAndShapeRenderer.setSeriesLinesVisible(seriesIndex, false);
			}

			// Shape size defaults to 4. A shape type that yields no shape hides the markers.
			Shape shape = viewPrefs.getShapeType().createAWTShape(viewPrefs.getShapeSize() != null ? viewPrefs.getShapeSize() : 4);

			if (shape != null) {
				lineAndShapeRenderer.setSeriesShapesVisible(seriesIndex, true);
				lineAndShapeRenderer.setSeriesShape(seriesIndex, shape);
				lineAndShapeRenderer.setSeriesShapesFilled(seriesIndex, true);

				if (color != null) {
					// Fill paint makes the shape a solid block of the series color.
					lineAndShapeRenderer.setUseFillPaint(true); // This sets paint for the shape without outline, filling the whole shape with the color
					lineAndShapeRenderer.setSeriesFillPaint(seriesIndex, color);
					if (color == null || stroke == null) {
						lineAndShapeRenderer.setSeriesPaint(seriesIndex, color);
					}
				}
			} else { // No shape
				lineAndShapeRenderer.setSeriesShapesVisible(seriesIndex, false);
			}
		} else if (renderer instanceof XYAreaRenderer2) {
			// Area renderers that extend XYAreaRenderer2 only take the series color.
			XYAreaRenderer2 xyAreaRenderer = (XYAreaRenderer2) renderer;
			if (viewPrefs.getColor() != null) {
				xyAreaRenderer.setSeriesPaint(seriesIndex, viewPrefs.getAwtColor());
			}
		}

		// Value labels are shown per series. A custom generator is looked up again on every label.
		// A null per-series generator makes the renderer fall back to the default set in initAxes.
		renderer.setSeriesItemLabelsVisible(seriesIndex, viewPrefs.getSeries().isShowValuesLabels());
		if (viewPrefs.getSeries().getCustomItemLabelGenerator() != null) {
			renderer.setSeriesItemLabelGenerator(seriesIndex, (XYItemLabelGenerator) (dataset, series, item) -> viewPrefs.getSeries().getCustomItemLabelGenerator().generateLabel(dataset, series, item));
		} else {
			renderer.setSeriesItemLabelGenerator(seriesIndex, null);
		}
	}

	/**
	 * Blends the color toward white, starting at 50% for the first item and falling to 0% for the
	 * last. For red 200 at item 0, the result is 200 + 0.5 × 55 = 227.
	 */
	private Color getXYItemColor(Color color, int item, int itemsCount) {
		double ratio = (1 - (double) item / (itemsCount - 1)) * 0.5;
		Color derivedColor = new Color((int) (color.getRed() + ratio * (255 - color.getRed())), (int) (color.getGreen() + ratio * (255 - color.getGreen())), (int) (color.getBlue() + ratio * (255 - color.getBlue())));
		// Items with index above itemsCount - 10 use a darker shade. With 11 items that is items 2
		// to 10.
		if (item > itemsCount - 10) {
			Color darkerColor = FXUtils.getAwtColor(FXUtils.getFXColor(derivedColor).darker());

			return darkerColor;
		} else {
			return derivedColor;
		}
	}

	/**
	 * Weights the channels 0.299, 0.587 and 0.114 to get a gray level, keeps 30% of each channel's
	 * distance from it, and sets alpha to 100 out of 255. For (200, 100, 50): gray 124, result
	 * (146, 116, 101).
	 */
	private static Color gray(Color rgbColor) {
		int gray = (int) (0.299 * rgbColor.getRed() + 0.587 * rgbColor.getGreen() + 0.114 * rgbColor.getBlue());
		int r = (int) (gray + (rgbColor.getRed() - gray) * 0.3);
		int g = (int) (gray + (rgbColor.getGreen() - gray) * 0.3);
		int b = (int) (gray + (rgbColor.getBlue() - gray) * 0.3);
		return new Color(r, g, b, 100);
	}


	/**
	 * The series class must match the dataset: FixedLengthTimeSeries for both time dataset types
	 * and XYSeries for XYSeriesCollection. Any other dataset type throws IllegalArgumentException.
	 */
	private void addSeriesToDataSet(XYDataset dataset, Series series) {
		if (dataset instanceof FixedLengthTimeSeriesCollection) {
			((FixedLengthTimeSeriesCollection) dataset).addSeries((FixedLengthTimeSeries) series);
		} else if (dataset instanceof XYSeriesCollection) {
			((XYSeriesCollection) dataset).addSeries((XYSeries) series);
		} else if (dataset instanceof FixedLengthTimeTableXYDataset) {
			((FixedLengthTimeTableXYDataset) dataset).addSeries((FixedLengthTimeSeries) series);
		} else {
			throw new IllegalArgumentException(Messages.chart_renderers_XYChartRenderer_Dataset_type_not_supported);
		}
	}

	/**
	 * Turns a click on a point into a cluster selection and redraws the chart so other clusters
	 * are dimmed.
	 */
	final class ClickedIndexMouseListeneFX implements ChartMouseListenerFX {

		/**
		 * Mouse moves are ignored; only clicks change the selection.
		 */
		@Override
		public void chartMouseMoved(ChartMouseEventFX event) {
		}

		@Override
		public void chartMouseClicked(ChartMouseEventFX event) {
			try {
				// Clicks off a point give no XYItemEntity or a null entity. The resulting
				// exception is caught below and the click is ignored.
				XYItemEntity ce = (XYItemEntity) event.getEntity();
				int item = ce.getItem();
				int series = ce.getSeriesIndex();
				// Only points from XYSeriesCollection datasets holding an XYTimeSeries carry
				// cluster values. Time and area datasets are ignored.
				if (ce.getDataset() instanceof XYSeriesCollection) {
					XYSeriesCollection sc = (XYSeriesCollection) ce.getDataset();
					Series s = sc.getSeries(series);

					if (s instanceof XYTimeSeries) {
						XYTimeSeries xyts = (XYTimeSeries) s;

						Double cluster = xyts.getItemMeta(item);
						// A null, NaN or infinite cluster value counts as no cluster.
						double clusterDval = cluster == null || !Double.isFinite(cluster) ? Double.NaN : cluster.doubleValue();
						if (Double.isFinite(clusterDval)) {
							// Clicking the already selected cluster, or a point without a cluster
							// while nothing is selected, changes nothing and skips the redraw.
							if (mouseSelectionClusterValue == clusterDval) {
								return;
							} else {
								mouseSelectionClusterValue = cluster;
							}
						} else {
							if (Double.isNaN(mouseSelectionClusterValue)) {
								return;
							} else {
								// Clicking a point without a cluster clears an existing selection.
								mouseSelectionClusterValue = Double.NaN;
							}
						}

						// Asks the view to draw again, so applySeriesStyle recolors the points for
						// the new selection.
						getSkinnable().draw();
						return;
					}
				}
			} catch (Exception e) {
				// Any failure while reading the clicked entity just drops the click.
				return;
			}
		}
	}

}
