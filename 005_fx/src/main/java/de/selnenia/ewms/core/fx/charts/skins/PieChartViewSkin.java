package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.charts.PlotType;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.CrosshairValueChangedListener;
import de.selnenia.ewms.core.fx.charts.DefaultJFreeChartTheme;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;

import java.util.List;

import javafx.scene.layout.Region;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Skin of a pie or ring chart: one section per series, sized by the series' last value (the
 * chart loads one value per series: the current one, or one aggregated over the time range).
 */
public class PieChartViewSkin extends Chart2DViewSkinBase {

	private final PiePlot<String> plot;
	private final JFreeChart chart;
	private final ChartViewer chartViewer;
	private final ProgressIndicatorPane progressIndicator;

	@SuppressWarnings("unchecked") // JFreeChart's RingPlot is a raw PiePlot
	public PieChartViewSkin(Chart2DView control) {
		super(control);

		// The plot type is fixed when the skin is built; updateChartConfig does not swap the plot.
		plot = control.getConfig().getPlotType() == PlotType.RingPlot ? new RingPlot() : new PiePlot<>();
		// The last argument true gives the chart a legend.
		chart = new JFreeChart(control.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		// The theme is applied once the plot is in the chart, so it styles the plot as well.
		DefaultJFreeChartTheme.getChartTheme().apply(chart);

		chartViewer = new ChartViewer(chart);
		// The progress pane wraps the viewer and is the skin's only child.
		progressIndicator = new ProgressIndicatorPane(chartViewer);

		getChildren().add(progressIndicator);
	}

	@Override
	public void updateChartConfig() {
		// a pie has no axes to set up
	}

	@Override
	public ProgressIndicatorPane getProgressIndicatorPane() {
		return progressIndicator;
	}

	@Override
	public Object getExportableElement() {
		return chart;
	}

	@Override
	public Region getViewContent() {
		return chartViewer;
	}

	/**
	 * A pie has no crosshair or selection, so these three are no-ops.
	 */
	@Override
	public void setCrosshairValueChangedListener(CrosshairValueChangedListener listener) {
	}

	@Override
	public void setCrosshairPosition(double crosshairValue, Double time) {
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public void draw(Chart2DDrawData drawData) {
		// A new dataset on every draw, so a series left out since the last draw keeps no section.
		DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
		// No change event here; setDataset at the end redraws once. Sections without their own
		// colour take the plot's default paint again.
		plot.clearSectionPaints(false);

		for (Series2DViewPrefs seriesViewPrefs : drawData.getSeriesViewPrefs()) {
			List<SeriesPoint> points = drawData.getSeriesPoints(seriesViewPrefs);
			// a series without a value gets no section
			if (points == null || points.isEmpty() || points.get(points.size() - 1).getYValue() == null) {
				continue;
			}
			// Sections are keyed by title: two series with the same title share one section, and
			// the later value replaces the earlier.
			String title = createSeriesTitle(seriesViewPrefs);
			dataset.setValue(title, points.get(points.size() - 1).getYValue());
			if (seriesViewPrefs.getColor() != null) {
				plot.setSectionPaint(title, seriesViewPrefs.getAwtColor());
			}
		}

		plot.setDataset(dataset);
	}
}
