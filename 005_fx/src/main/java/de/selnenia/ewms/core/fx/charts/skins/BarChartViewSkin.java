/*
 * Shows a Chart2DView as a JFreeChart category bar chart inside a ChartViewer, wrapped in a
 * progress pane that is the skin's only child. initAxes, reached through updateChartConfig,
 * creates one range axis for each Y axis that has series or groups. It also creates one dataset
 * and renderer slot for each series group and records them in maps keyed by YAxis and SeriesGroup.
 * draw then rebuilds each group's dataset from Chart2DDrawData, applies axis preferences and hides
 * axes with no drawn series. initAxes must run before draw, because draw reads slot indexes and
 * renderers from the maps initAxes fills.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.YAxisLocation;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.CrosshairValueChangedListener;
import de.selnenia.ewms.core.fx.charts.DefaultJFreeChartTheme;
import de.selnenia.ewms.core.fx.jfree.IOptionalItemColorRenderer;
import de.selnenia.ewms.core.fx.jfree.LayeredBarRenderer;
import de.selnenia.ewms.core.fx.jfree.LevelRenderer;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.jfree.chart.axis.UnzoomableNumberAxis;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartViewSkin extends Chart2DViewSkinBase {	
	
	private final CategoryPlot plot;
	private final JFreeChart chart;
	private final ChartViewer chartViewer;
	private final ProgressIndicatorPane progressIndicator;
	private final CategoryAxis xAxis;
	
	/**
	 * Filled by initAxes; applyAxisPrefs finds axes here, and draw toggles each axis's visibility
	 * from this map.
	 */
	private final Map<YAxis, UnzoomableNumberAxis> yAxesToNumberAxisMap = new HashMap<>();
	/**
	 * The dataset currently shown for each group; draw replaces the entry whenever it rebuilds a
	 * group.
	 */
	private final Map<SeriesGroup, CategoryDataset> datasets = new HashMap<>();
	/**
	 * Plot slot numbers run from 0 across all groups of all used axes in config order; the same
	 * number addresses the renderer, the dataset and the range-axis mapping.
	 */
	private final Map<SeriesGroup, Integer> datasetIndexes = new HashMap<>();
	private final Map<SeriesGroup, CategoryItemRenderer> renderers = new HashMap<>();
		
	public BarChartViewSkin(Chart2DView control) {
		super(control);
		
		XAxisType xAxisType = control.getConfig().getXAxisType();
		String xAxisTitle = control.getConfig().getLocalXAxisTitle();

		//Default configuration
		xAxis = new CategoryAxis(xAxisTitle);
		plot = new CategoryPlot();
		chart = new JFreeChart(control.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		DefaultJFreeChartTheme.getChartTheme().apply(chart);
		
		plot.setDomainCrosshairVisible(true);
		// Range crosshair and range panning are only switched on when the config uses a Variable x
		// axis type.
		if (xAxisType == XAxisType.Variable) {
			plot.setRangeCrosshairVisible(true);
			plot.setRangePannable(true);
		}
	
		chartViewer = new ChartViewer(chart);
		progressIndicator = new ProgressIndicatorPane(chartViewer);
				
		getChildren().add(progressIndicator);
	}
	
    @Override
	public void updateChartConfig() throws IllegalConfigException {
		// Rebuilds the range axes and group slots from the Y axes currently in the config.
		initAxes(getSkinnable().getConfig().getYAxes());
	}
    
	@Override
	public ProgressIndicatorPane getProgressIndicatorPane() {
		return progressIndicator;
	}
	public Region getViewContent() {
		return chartViewer;
	}
	@Override
	public Object getExportableElement() {		
		return chart;
	}
	
	@Override
	public void clearSelection() {		
	}
	public void setCrosshairValueChangedListener(CrosshairValueChangedListener listener) {
	
	}
	public void setCrosshairPosition(double xVal, Double yVal) {
		
	}

	/**
	 * Only Y axes with at least one series or group get a range axis, so yAxisIndex counts used
	 * axes only and can be lower than the axis position in the collection.
	 */
	public void initAxes(Collection<YAxis> yAxes) throws IllegalConfigException {		
		//Y-Axis
		int yAxisIndex = 0;
		int datasetIndex = 0;
		
		if (yAxes.isEmpty()) {
			throw new IllegalConfigException("No Y-Axes defined");
		}

		// One slot per Y axis that has both series and series groups, but never fewer slots than
		// there are Bar series groups.
		double[] widthes = new double[Math.max((int) yAxes.stream().filter(a -> !a.getSeries().isEmpty() && !a.getSeriesGroups().isEmpty()).count(), countBarGroups(yAxes))];

		// Maximum bar widths shrink by a factor of 0.8 from the last slot towards the first; with
		// three slots the array becomes 0.64, 0.8, 1.0. Each value is a fraction of the data area
		// width.
		for (int i = widthes.length - 1; i >= 0; i--) {
			widthes[i] = 1 * Math.pow(0.8, (widthes.length - 1) - i);
		}

		// Advances only for Bar groups, and the array length is at least the Bar group count, so
		// it stays inside the array.
		int index = 0;
		
		for (YAxis yAxis : yAxes) {

			if (yAxis.getSeriesGroups().isEmpty() && yAxis.getSeries().isEmpty()) {
				continue;
			}

			UnzoomableNumberAxis valueAxis = new UnzoomableNumberAxis(yAxis.getLocalTitle());				
			DefaultJFreeChartTheme.getChartTheme().applyToRangeAxis(valueAxis);
	
			plot.setRangeAxis(yAxisIndex, valueAxis);
			// Any location other than Left places the axis on the right or bottom.
			plot.setRangeAxisLocation(yAxisIndex,
					yAxis.getAxisLocation() == YAxisLocation.Left ? AxisLocation.BOTTOM_OR_LEFT
							: AxisLocation.BOTTOM_OR_RIGHT);

			if (yAxis.getAxisLocation() == YAxisLocation.Right) {
				// Right-hand axis labels are turned half a turn so that they read the other way
				// round from left-hand ones.
				valueAxis.setLabelAngle(Math.PI);
			}

			if (yAxis.getColor() != null) {
				java.awt.Paint awtColor = FXUtils.getAwtColor(yAxis.getColor());
				valueAxis.setLabelPaint(awtColor);
				valueAxis.setTickLabelPaint(awtColor);
			}
			
			yAxesToNumberAxisMap.put(yAxis, valueAxis);

			for (SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
				
				CategoryDataset dataset = new DefaultCategoryDataset();
				CategoryItemRenderer renderer;
			
				// Bar groups get the layered maximum width; the default branch uses the same
				// renderer but keeps its inherited maximum width.
				switch (seriesGroup.getType()) {
				case Bar:
					renderer = new MultiaxedBarRender();
					((MultiaxedBarRender) renderer).setItemMargin(0.1);
					((MultiaxedBarRender) renderer).setMaximumBarWidth(widthes[index++]);
					break;
				case StackedBar:
					renderer = new StackedBarRenderer();				
					break;
				case OverlayedBar:
					renderer = new LayeredBarRenderer();
					break;
				case LevelBar:
					renderer = new LevelRenderer();
					break;
				default:
					renderer = new MultiaxedBarRender();
				}
				
				// Flat painting without outline or shadow is applied only to renderers that are
				// BarRenderer subclasses.
				if (renderer instanceof BarRenderer) {
					((BarRenderer) renderer).setDrawBarOutline(false);
					((BarRenderer) renderer).setShadowVisible(false);
					((BarRenderer) renderer).setBarPainter(new StandardBarPainter());
				}
				
				renderer.setDefaultItemLabelGenerator(new BarItemLabelGenerator());
				// Labels are prepared through BarItemLabelGenerator but stay hidden unless turned
				// on later.
				renderer.setDefaultItemLabelsVisible(false);
				// Tooltip shows row key, column key and value; line breaks in the row key become
				// spaces, and %f prints the value with six decimals.
				renderer.setDefaultToolTipGenerator(new CategoryToolTipGenerator() {
					public String generateToolTip(CategoryDataset dataset, int row, int column) {
						Comparable<?> rowKey = dataset.getRowKey(row);
						Comparable<?> columnKey = dataset.getColumnKey(column);
						String rowText = rowKey.toString().replaceAll("\r\n", " ");
						String formatted = String.format("%s (%s): %f\r\n", rowText, columnKey, dataset.getValue(row, column));
						return formatted;
					}
				});
				
				datasets.put(seriesGroup, dataset);
				datasetIndexes.put(seriesGroup, datasetIndex);
				renderers.put(seriesGroup, renderer);
				
				// Renderer, dataset and axis mapping share one slot number, which draw and
				// setupSeriesStyle later look up through datasetIndexes.
				plot.setRenderer(datasetIndex, renderer);				
				plot.setDataset(datasetIndex, dataset);
				plot.mapDatasetToRangeAxis(datasetIndex, yAxisIndex);
				
				datasetIndex++;
			}
			
			yAxisIndex++;
		}
		
		// The domain axis is shared by all datasets and is set once after every slot exists.
		plot.setDomainAxis(xAxis);		
    }
	
	/**
	 * Counts Bar groups on all axes, including axes that initAxes skips because they have no
	 * series.
	 */
	private static int countBarGroups(Collection<YAxis> yAxes) {
		int count = 0;
		for (YAxis yAxis : yAxes) {
			for (SeriesGroup seriesGroup : yAxis.getSeriesGroups()) {
				switch (seriesGroup.getType()) {
				case Bar:
					count++;
					break;
				default:
					break;
				}
			}
		}
		return count;
	}
	
	public JFreeChart getJFreeChart() {
		return chart;
	}
	
	public CategoryPlot getPlot() {
		return plot;
	}
	
	/**
	 * Preferences whose Y axis has no range axis in the map are ignored. A fixed range is used
	 * only when both bounds are set and lower is strictly below upper; for example, 0 and 100 fix
	 * the range, while 5 and 5 fall back to auto range.
	 */
	public void applyAxisPrefs(AxisViewPrefs prefs) {
		ValueAxis axis = yAxesToNumberAxisMap.get(prefs.getYAxis());			
		if (axis == null) {
			return;
		}
		axis.setLabel(prefs.getFullTitle());
		
		if (prefs.getLowerRange() != null && prefs.getUpperRange() != null && prefs.getLowerRange() < prefs.getUpperRange()) {
			axis.setAutoRange(false);
			
			// Unzoomable axes take the bounds as their original bounds, not as their current
			// bounds.
			if (axis instanceof UnzoomableNumberAxis) {
				((UnzoomableNumberAxis) axis).setOriginalLowerBound(prefs.getLowerRange().doubleValue());
				((UnzoomableNumberAxis) axis).setOriginalUpperBound(prefs.getUpperRange().doubleValue());
			} else {
				axis.setLowerBound(prefs.getLowerRange());
				axis.setUpperBound(prefs.getUpperRange());
			}
		} else {
			// Clearing the original bounds before switching to auto range keeps an earlier fixed
			// range from coming back.
			if (axis instanceof UnzoomableNumberAxis) {
				((UnzoomableNumberAxis) axis).setOriginalLowerBound(null);
				((UnzoomableNumberAxis) axis).setOriginalUpperBound(null);
			}
			
			axis.setAutoRange(true);
			if (axis instanceof UnzoomableNumberAxis) {
				((UnzoomableNumberAxis) axis).setAutoRangeIncludesZero(false);
			}
		}
	}

	public ContextMenu getContextMenu() {
		return chartViewer.getContextMenu();
	}
	
	/**
	 * Empties each dataset in place, so groups that draw does not rebuild show no bars; the cast
	 * holds because initAxes and draw only store DefaultCategoryDataset instances.
	 */
	protected void removeAllSeries() {
		for (CategoryDataset dataset : datasets.values()) {
			((DefaultCategoryDataset) dataset).clear();
		}
	};
	
	/**
	 * Change events are paused while all datasets, paints and axes are replaced, then the previous
	 * notify state is restored at the end.
	 */
	public void draw(Chart2DDrawData chartDrawData) {
		ComplexRaster complexRaster = chartDrawData.getRaster();
		boolean saved = plot.isNotify();
		plot.setNotify(false);
		plot.setDomainCrosshairColumnKey(null, false);
		plot.setDomainCrosshairRowKey(null, false);
				
		// Groups absent from the draw data keep their now-empty datasets.
		removeAllSeries();
		
		AxisViewPrefs xAxisPrefs = getSkinnable().getViewPrefs().getXAxisViewPrefs();
		XAxisType xAxisType = getSkinnable().getConfig().getXAxisType();
		Collection<AxisViewPrefs> yAxesPrefs = getSkinnable().getViewPrefs().getYAxesViewPrefs();
		
		// For a time raster, rows are series titles and columns are the formatted start of each
		// point's raster interval. The OVERALL branch instead puts one column per structure
		// object, using only the first point of each series.
		if (complexRaster != ComplexRaster.OVERALL) {
						
			Map<SeriesGroup, List<Pair<String, List<SeriesPoint>>>> newSeries = new HashMap<>();
			Set<YAxis> visibleYAxes = new HashSet<>();
			
			for (Series2DViewPrefs seriesViewPrefs : chartDrawData.getSeriesViewPrefs()) {
				VarSeries2D varSeries = seriesViewPrefs.getSeries();
				SeriesGroup seriesGroup = varSeries.getSeriesGroup();
				YAxis yAxis = varSeries.getYAxis();

				visibleYAxes.add(yAxis);

				String seriesTitle = createSeriesTitle(seriesViewPrefs);

				List<Pair<String, List<SeriesPoint>>> seriesList = newSeries.get(seriesGroup);
				if (seriesList == null) {
					seriesList = new LinkedList<>();
					newSeries.put(seriesGroup, seriesList);
				}

				seriesList.add(new Pair<>(seriesTitle, chartDrawData.getSeriesPoints(seriesViewPrefs)));
				// The style index is the series' position in its group's list, which matches the
				// row order that the dataset loop below adds rows in.
				setupSeriesStyle(datasetIndexes.get(seriesGroup), seriesList.size() - 1, seriesViewPrefs);

			}

			if (xAxisPrefs != null && xAxisType == XAxisType.Variable) {
				applyAxisPrefs(xAxisPrefs);
			}

			for (AxisViewPrefs axisViewPref : yAxesPrefs) {
				applyAxisPrefs(axisViewPref);
			}

			for (Map.Entry<YAxis, UnzoomableNumberAxis> entry : yAxesToNumberAxisMap.entrySet()) {
				entry.getValue().setVisible(visibleYAxes.contains(entry.getKey()));
			}

			for (Map.Entry<SeriesGroup, List<Pair<String, List<SeriesPoint>>>> seriesEntry : newSeries.entrySet()) {
				SeriesGroup seriesGroup = seriesEntry.getKey();
				DefaultCategoryDataset newDataset = new DefaultCategoryDataset();
				Integer datasetIndex = datasetIndexes.get(seriesGroup);

				for (Pair<String, List<SeriesPoint>> seriesPoints : seriesEntry.getValue()) {
					String seriesName = seriesPoints.getKey();

					for (SeriesPoint seriesPoint : seriesPoints.getValue()) {
						// Points in the same raster interval get the same label, so addValue
						// replaces the earlier value; with an hourly raster, points at 10:05 and
						// 10:20 both land in the 10:00 column and the 10:20 value remains.
						Instant rasterBegin = complexRaster.getRasterBegin(Instant.ofEpochMilli(seriesPoint.getTimestamp()));
						
						OffsetDateTime localTime = VirtualZone.INSTANCE.getOffsetDateTime(rasterBegin);

						String label;
						if (complexRaster.getVirtualRaster() != null) {
							label = complexRaster.getVirtualRaster().getDefaultFormatType().format(localTime);
						} else {
							label = TimeFormatType.DateTimeHMs.format(localTime);
						}

						// A missing y value is drawn as 0, not left as a gap.
						newDataset.addValue(
								seriesPoint.getYValue() != null ? seriesPoint.getYValue().doubleValue() : 0, 
								seriesName, 
								label);
					}
				}

				datasets.put(seriesGroup, newDataset);
				plot.setDataset(datasetIndex, newDataset);
			}

		} else {
			Map<SeriesGroup, List<Pair<Pair<VarSeries2D, StructureObject>, SeriesPoint>>> newSeries = new HashMap<>();
			Set<YAxis> visibleYAxes = new HashSet<>();

			for (Series2DViewPrefs seriesViewPrefs : chartDrawData.getSeriesViewPrefs()) {
				// Only the first point of each series is used in this branch.
				SeriesPoint seriesPoint = chartDrawData.getSeriesPoints(seriesViewPrefs).get(0);
				VarSeries2D varSeries = seriesViewPrefs.getSeries();
				SeriesGroup seriesGroup = varSeries.getSeriesGroup();
				YAxis yAxis = varSeries.getYAxis();

				visibleYAxes.add(yAxis);

				List<Pair<Pair<VarSeries2D, StructureObject>, SeriesPoint>> seriesList = newSeries.get(seriesGroup);
				if (seriesList == null) {
					seriesList = new LinkedList<>();
					newSeries.put(seriesGroup, seriesList);
				}

				// The column's object comes from the variable instance when there is one,
				// otherwise from the custom data object.
				StructureObject prefsObject = seriesViewPrefs.getVariableInstance() != null ? seriesViewPrefs.getVariableInstance().getStructureObject(): seriesViewPrefs.getCustomDataStructureObject();

				seriesList.add(new Pair<>(new Pair<>(varSeries, prefsObject), seriesPoint));

				CategoryItemRenderer renderer = renderers.get(seriesGroup);

				// Optional Item renderer
				if (renderer instanceof IOptionalItemColorRenderer && seriesViewPrefs.getColor() != null) {
					// column is the series' position in its group, and row counts earlier entries
					// of the same series in this group. For example, the third object of the
					// series at position 1 calls setItemPaint(1, 2, color).
					int column = seriesGroup.getSeries().indexOf(varSeries);
					int row = (int) seriesList.stream().filter(entry -> entry.getKey().getKey().equals(varSeries)).count() - 1;
					((IOptionalItemColorRenderer) renderer).setItemPaint(column, row, seriesViewPrefs.getAwtColor());
				}
			}

			// The paint index advances only for series with a default colour, so a series without
			// one takes no paint slot.
			for (Map.Entry<SeriesGroup, Integer> groupEntry : datasetIndexes.entrySet()) {
				CategoryItemRenderer renderer = renderers.get(groupEntry.getKey());
				
				int index = 0;
				for (VarSeries2D series : groupEntry.getKey().getSeries()) {
					if (series.getDefaultColor() != null) {
						renderer.setSeriesPaint(index++, FXUtils.getAwtColor(series.getDefaultColor()));
					}
				}
			}

			if (xAxisPrefs != null && xAxisType == XAxisType.Variable) {
				applyAxisPrefs(xAxisPrefs);
			}

			for (AxisViewPrefs axisViewPref : yAxesPrefs) {
				applyAxisPrefs(axisViewPref);
			}

			for (Map.Entry<YAxis, UnzoomableNumberAxis> entry : yAxesToNumberAxisMap.entrySet()) {
				entry.getValue().setVisible(visibleYAxes.contains(entry.getKey()));
			}

			for (Map.Entry<SeriesGroup, List<Pair<Pair<VarSeries2D, StructureObject>, SeriesPoint>>> seriesEntry : newSeries.entrySet()) {
				SeriesGroup seriesGroup = seriesEntry.getKey();
				DefaultCategoryDataset newDataset = new DefaultCategoryDataset();
				Integer datasetIndex = datasetIndexes.get(seriesGroup);

				for (Pair<Pair<VarSeries2D, StructureObject>, SeriesPoint> seriesPoints : seriesEntry.getValue()) {
					VarSeries2D varSeries = seriesPoints.getKey().getKey();
					StructureObject object = seriesPoints.getKey().getValue();
					SeriesPoint seriesPoint = seriesPoints.getValue();

					// Row key is the series result title and column key is the object's local
					// name; a null y value becomes 0.
					newDataset.addValue(
							seriesPoint.getYValue() != null ? seriesPoint.getYValue().doubleValue() : 0, 
							varSeries.getResultTitle(), 
							object.getLocalName());
				}

				datasets.put(seriesGroup, newDataset);
				plot.setDataset(datasetIndex, newDataset);
			}
		}
	
		// Restoring a true notify state lets the plot fire one change event covering all updates
		// above.
		plot.setNotify(saved);
	}
	
	/**
	 * Darkens the colour by 0.85 to the power of the slot number, so slot 2 gets brightness times
	 * 0.7225. Passing false avoids a change event while draw has notify paused.
	 */
	private void setupSeriesStyle(int rendererIndex, int index, Series2DViewPrefs style) {	
		if (style.getColor() != null) {
			CategoryItemRenderer renderer = plot.getRenderer(rendererIndex);
			javafx.scene.paint.Color color = style.getColor().deriveColor(1, 1, Math.pow(0.85, rendererIndex), 1);
			renderer.setSeriesPaint(index, FXUtils.getAwtColor(color), false);
		}		
	}
	

	/**
	 * Bar renderer whose width budget comes from its own maximum bar width, not from the whole
	 * data area, so each Bar group keeps its layered width.
	 */
	public static class MultiaxedBarRender extends BarRenderer {

		private static final long serialVersionUID = 5005151257676509122L;
	    
		/**
		 * maxWidth is the data-area extent along the category axis times the maximum bar width.
		 * The axis margins, the category margin (only with more than one column) and the item
		 * margin (only with more than one row) are taken out of it, and the rest is shared by all
		 * bars.
		 */
		protected void calculateBarWidth(CategoryPlot plot,
				Rectangle2D dataArea, int rendererIndex,
				CategoryItemRendererState rendererState) {
			
			CategoryAxis domainAxis = getDomainAxis(plot, rendererIndex);
			CategoryDataset dataset = plot.getDataset(rendererIndex);

			if (dataset != null) {

				int columns = dataset.getColumnCount();

				// A negative visible series count means no visibility information, so the dataset
				// row count is used.
				int rows = rendererState.getVisibleSeriesCount() >= 0 ? rendererState.getVisibleSeriesCount(): dataset.getRowCount();

				double space = 0.0;
				PlotOrientation orientation = plot.getOrientation();
				if (orientation == PlotOrientation.HORIZONTAL) {
					space = dataArea.getHeight();
				} else if (orientation == PlotOrientation.VERTICAL) {
					space = dataArea.getWidth();
				}
				
				double maxWidth = space * getMaximumBarWidth();
				double categoryMargin = 0.0;
				double currentItemMargin = 0.0;
				
				if (columns > 1) {
					categoryMargin = domainAxis.getCategoryMargin();
				}
				
				if (rows > 1) {
					currentItemMargin = getItemMargin();
				}
				
				// Example: a width of 1000 with maximum 0.8 gives maxWidth 800. Lower and upper
				// margins of 0.05, category margin 0.2 and item margin 0.1 leave 800 × 0.6 = 480,
				// and two rows over four columns give bars 60 wide.
				double used = maxWidth * (1.0 - domainAxis.getLowerMargin() - domainAxis.getUpperMargin()
						- categoryMargin - currentItemMargin);
				
				if ((rows * columns) > 0) {
					rendererState.setBarWidth(Math.min(used / (double) (rows * columns), maxWidth));
				} else {
					rendererState.setBarWidth(Math.min(used, maxWidth));
				}
			}
		}
	}

	/**
	 * Formats bar labels with the number format chosen for each value's size; a null value
	 * produces no label.
	 */
	protected class BarItemLabelGenerator extends StandardCategoryItemLabelGenerator {
		private static final long serialVersionUID = -7127207798437038319L;

		public BarItemLabelGenerator() {
			super();
		};

		@Override
		public String generateLabel(CategoryDataset dataset, int row, int column) {
			final Number value = dataset.getValue(row, column);			
			return (value != null ? NumberFormats.getOptimalShortFormat(value.doubleValue()).format(value.doubleValue()) : null);
		}		
	}	
	
	
}
