/*
 * Restyles the chart Jasper builds to match a source JFreeChart read from the report field
 * jFreeChart. For each destination XY dataset it turns on auto-ranging for that dataset's range
 * axis, then looks for the first source dataset whose range axis has the same label and copies
 * that axis's paints and location. When both datasets are TimeSeriesCollections, series with equal
 * keys also get the source renderer's paint, stroke, shape and line and shape visibility. Nothing
 * happens unless both plots are XY plots, and any exception is printed and ignored.
 */
package de.selnenia.ewms.gui.report.jasper;

import net.sf.jasperreports.engine.JRAbstractChartCustomizer;
import net.sf.jasperreports.engine.JRChart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.Series;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * Copies axis and series styling of the JFreeChart to the printed version of the chart.
 */
public class JRJFreeChartCustomizer extends JRAbstractChartCustomizer {

  public JRJFreeChartCustomizer() {
    super();
  }

  /**
   * Datasets are paired by axis label and series by key rather than by index, so the destination
   * may order them differently from the source.
   */
  @Override public void customize(final JFreeChart dstJFreeChart, final JRChart configChart) {

    try {

      final JFreeChart srcJFreeChart = (JFreeChart) this.getFieldValue("jFreeChart");

      if (dstJFreeChart.getPlot() instanceof XYPlot && srcJFreeChart.getPlot() instanceof XYPlot) {

        final XYPlot srcPlot = (XYPlot) srcJFreeChart.getPlot();
        final XYPlot dstPlot = (XYPlot) dstJFreeChart.getPlot();

        for (int dstDatasetIndex = 0; dstDatasetIndex < dstPlot.getDatasetCount(); dstDatasetIndex++) {
          final XYDataset dstDataset = dstPlot.getDataset(dstDatasetIndex);
          final XYItemRenderer dstRenderer = dstPlot.getRendererForDataset(dstDataset);

          final ValueAxis dstValueAxis = dstPlot.getRangeAxisForDataset(dstDatasetIndex);
          // Auto-range is switched on for each destination axis reached here, whether or not a
          // source axis with the same label is found.
          dstValueAxis.setAutoRange(true);
          final int dstValueAxisIndex = dstPlot.getRangeAxisIndex(dstValueAxis);

          // Find the value axis with the same label in srcJFreeChart
          for (int srcDatasetIndex = 0; srcDatasetIndex < srcPlot.getDatasetCount(); srcDatasetIndex++) {
            final XYDataset srcDataset = srcPlot.getDataset(srcDatasetIndex);
            final XYItemRenderer srcRenderer = srcPlot.getRendererForDataset(srcDataset);

            final ValueAxis srcValueAxis = srcPlot.getRangeAxisForDataset(srcDatasetIndex);
            final int srcValueAxisIndex = srcPlot.getRangeAxisIndex(srcValueAxis);

            // Source datasets whose axis label differs are skipped; the first label match decides
            // the pair.
            if (!dstValueAxis.getLabel().equals(srcValueAxis.getLabel())) {
              continue;
            }

            // Copy the styling of the axis.
            dstValueAxis.setLabelPaint(srcValueAxis.getLabelPaint());
            dstValueAxis.setTickLabelPaint(srcValueAxis.getTickLabelPaint());
            dstPlot.setRangeAxisLocation(dstValueAxisIndex, srcPlot.getRangeAxisLocation(srcValueAxisIndex));

            if (dstDataset instanceof TimeSeriesCollection && srcDataset instanceof TimeSeriesCollection) {
              // Match series by key
              for (final Object dstSeriesObj : ((TimeSeriesCollection) dstDataset).getSeries()) {
                final Series dstSeries = (Series) dstSeriesObj;
                // Series indexes are looked up by key so that renderer settings land on the
                // matching series position in each collection.
                final int dstSeriesIndex = ((TimeSeriesCollection) dstDataset).getSeriesIndex(dstSeries.getKey());
                for (final Object srcSeriesObj : ((TimeSeriesCollection) srcDataset).getSeries()) {
                  final Series srcSeries = (Series) srcSeriesObj;
                  final int srcSeriesIndex = ((TimeSeriesCollection) srcDataset).getSeriesIndex(srcSeries.getKey());

                  if (dstSeries.getKey().equals(srcSeries.getKey())) {
                    dstRenderer.setSeriesPaint(dstSeriesIndex, srcRenderer.getSeriesPaint(srcSeriesIndex));
                    dstRenderer.setSeriesStroke(dstSeriesIndex, srcRenderer.getSeriesStroke(srcSeriesIndex));
                    dstRenderer.setSeriesShape(dstSeriesIndex, srcRenderer.getSeriesShape(srcSeriesIndex));
                    if (dstRenderer instanceof XYLineAndShapeRenderer && srcRenderer instanceof XYLineAndShapeRenderer) {
                      final XYLineAndShapeRenderer dstLASRenderer = (XYLineAndShapeRenderer) dstRenderer;
                      final XYLineAndShapeRenderer srcLASRenderer = (XYLineAndShapeRenderer) srcRenderer;
                      dstLASRenderer.setSeriesShapesVisible(dstSeriesIndex, srcLASRenderer.getSeriesShapesVisible(srcSeriesIndex));
                      dstLASRenderer.setSeriesLinesVisible(dstSeriesIndex, srcLASRenderer.getSeriesLinesVisible(srcSeriesIndex));
                      // This setting applies to the whole destination renderer, not only to the
                      // current series.
                      dstLASRenderer.setDrawSeriesLineAsPath(true);
                    }
                    // The first source series with an equal key is used.
                    break;
                  }
                }
              }
            }
            // Only the first source dataset with a matching label is used, even when it is not a
            // TimeSeriesCollection and no series were styled.
            break;
          }
        }

      }
    } catch (final Exception exc) {
      // Failures are printed and swallowed, so the report still renders with the changes made up
      // to that point.
      exc.printStackTrace();
    }
  }

}
