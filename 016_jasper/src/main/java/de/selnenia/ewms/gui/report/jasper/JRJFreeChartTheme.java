package de.selnenia.ewms.gui.report.jasper;

import java.awt.Font;

import net.sf.jasperreports.charts.ChartContext;
import net.sf.jasperreports.charts.ChartTheme;
import net.sf.jasperreports.charts.ChartThemeBundle;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

/**
 * The chart theme of the exported reports (named by {@code net.sf.jasperreports.chart.theme} in
 * jasperreports.properties). JasperReports' own default theme is built against JFreeChart 1.0 and
 * fails with the JFreeChart 1.5 of the client, so the printed charts are created here: a time
 * series, pie or bar chart over the filled dataset, with the report's title and a legend; the
 * chart customizer then copies the look and data of the shown chart into it.
 */
public class JRJFreeChartTheme implements ChartTheme, ChartThemeBundle {

  public static final String NAME = "ewms"; //$NON-NLS-1$

  /**
   * Builds the printed chart for a chart element. Only time series, pie and bar elements are
   * handled; any other type throws, and the report fill fails with it.
   */
  @Override public JFreeChart createChart(final ChartContext chartContext) throws JRException {
    final JRChart chart = chartContext.getChart();
    // A null title leaves the JFreeChart without a title object, which is why the font step below
    // checks getTitle() for null.
    final String title = chartContext.evaluateTextExpression(chart.getTitleExpression());
    // The customizers expect a legend on every printed chart.
    final boolean legend = !Boolean.FALSE.equals(chart.getShowLegend());

    final JFreeChart jFreeChart;
    switch (chart.getChartType()) {
      case JRChart.CHART_TYPE_TIMESERIES:
        // There are no axis labels. The two trailing false turn off tooltips and URL generation,
        // which a printed chart has no use for.
        jFreeChart = ChartFactory.createTimeSeriesChart(title, null, null, (XYDataset) chartContext.getDataset(), legend, false, false);
        break;
      case JRChart.CHART_TYPE_PIE:
        // This cast is unchecked on the pie key type.
        jFreeChart = ChartFactory.createPieChart(title, (PieDataset<?>) chartContext.getDataset(), legend, false, false);
        break;
      case JRChart.CHART_TYPE_BAR:
        jFreeChart = ChartFactory.createBarChart(title, null, null, (CategoryDataset) chartContext.getDataset(), PlotOrientation.VERTICAL, legend, false, false);
        break;
      default:
        throw new JRException("Unsupported chart type " + chart.getChartType()); //$NON-NLS-1$
    }

    final JRFont titleFont = chart.getTitleFont();
    if (jFreeChart.getTitle() != null && titleFont != null) {
      // Only bold and plain carry over, so italic is dropped. The float size is rounded half up:
      // 10.5 becomes 11, 10.4 becomes 10.
      jFreeChart.getTitle().setFont(new Font(titleFont.getFontName(), titleFont.isBold() ? Font.BOLD : Font.PLAIN, Math.round(titleFont.getFontsize())));
    }
    return jFreeChart;
  }

  @Override public String[] getChartThemeNames() {
    return new String[] { NAME };
  }

  @Override public ChartTheme getChartTheme(final String themeName) {
    // Any other name gives null, so JasperReports looks for it in the other theme bundles.
    return NAME.equals(themeName) ? this : null;
  }
}
