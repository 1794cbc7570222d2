/*
 * Customizes the chart JasperReports builds by taking a source JFreeChart from the report field
 * jFreeChart and carrying its legend placement, drawing supplier, axes, datasets, renderers, range
 * markers and border over to it. For XY plots, time-based datasets are reduced by averaging, so
 * each series keeps roughly expectedWidth × dataItemToPixelRatio points; category and pie datasets
 * are passed over unchanged. customize drives the copying, copyValueAxis builds new range axes,
 * copyDataset builds the reduced datasets, and toSecond turns epoch milliseconds into UTC seconds
 * for the fixed-length datasets. Renderers, domain axes and unreduced datasets are shared by
 * reference, not duplicated.
 */
package de.selnenia.ewms.gui.report.jasper;

import de.selnenia.jfree.data.time.FixedLengthTimeSeries;
import de.selnenia.jfree.data.time.FixedLengthTimeSeriesCollection;
import de.selnenia.jfree.data.time.FixedLengthTimeTableXYDataset;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRAbstractChartCustomizer;
import net.sf.jasperreports.engine.JRChart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Copies the datasets of the JFreeChart to the printed version of the chart.
 */
public class JRJFreeChartCopyCustomizer extends JRAbstractChartCustomizer {

  public JRJFreeChartCopyCustomizer() {
    super();
  }

  /**
   * Reads the source chart and the two sizing fields from the report, then applies each block in
   * turn; a block runs only when the destination plot, and in most blocks the source plot, has the
   * matching type.
   */
  @Override public void customize(final JFreeChart dstJFreeChart, final JRChart configChart) {

    try {

      final JFreeChart srcJFreeChart = (JFreeChart) this.getFieldValue("jFreeChart");
      final Integer expectedWidth = (Integer) this.getFieldValue("expectedWidth");
      final Double dataItemToPixelRatio = (Double) this.getFieldValue("dataItemToPixelRatio");
      final int maxItems;
      // Both sizing fields must be present and positive to cap the point count; e.g. expectedWidth
      // 800 and ratio 0.5 give maxItems 400, while a missing or zero value leaves series uncapped
      // through Integer.MAX_VALUE.
      if (expectedWidth != null && expectedWidth > 0 && dataItemToPixelRatio != null && dataItemToPixelRatio > 0) {
        // The cast truncates, so 801 × 0.5 = 400.5 becomes 400.
        maxItems = (int) (expectedWidth * dataItemToPixelRatio);
      } else {
        maxItems = Integer.MAX_VALUE;
      }

      // The destination legend is styled only when the destination chart has one.
      if (dstJFreeChart.getLegend() != null) {
        // The legend background comes from the source chart's own background paint, not from the
        // source legend.
        dstJFreeChart.getLegend().setBackgroundPaint(srcJFreeChart.getBackgroundPaint());
        if (srcJFreeChart.getLegend() != null) {
          dstJFreeChart.getLegend().setPosition(srcJFreeChart.getLegend().getPosition());
        } else {
          // Without a source legend, the destination legend is placed at the top.
          dstJFreeChart.getLegend().setPosition(RectangleEdge.TOP);
        }
      }

      dstJFreeChart.getPlot().setDrawingSupplier(srcJFreeChart.getPlot().getDrawingSupplier());

      if (dstJFreeChart.getPlot() instanceof XYPlot && srcJFreeChart.getPlot() instanceof XYPlot) {
        final XYPlot srcPlot = (XYPlot) srcJFreeChart.getPlot();
        final XYPlot dstPlot = (XYPlot) dstJFreeChart.getPlot();
        // Only the primary domain axis is transferred, and after this the same axis object serves
        // both plots.
        dstPlot.setDomainAxis(0, srcPlot.getDomainAxis(0));

        for (int i = 0; i < srcPlot.getRangeAxisCount(); i++) {
          final ValueAxis srcAxis = srcPlot.getRangeAxis(i);
          // Range axes are rebuilt through copyValueAxis rather than shared, so changes to a
          // destination axis do not reach the source.
          dstPlot.setRangeAxis(i, copyValueAxis(srcAxis));
          dstPlot.setRangeAxisLocation(i, srcPlot.getRangeAxisLocation(i));
        }
        for (int i = 0; i < srcPlot.getDatasetCount(); i++) {
          // Each dataset is reduced to about maxItems points, then mapped to the axis whose index
          // it has in the source plot, so dataset and axis pairs match the source.
          dstPlot.setDataset(i, copyDataset(srcPlot.getDataset(i), maxItems));
          final ValueAxis axis = srcPlot.getRangeAxisForDataset(i);
          dstPlot.mapDatasetToRangeAxis(i, srcPlot.getRangeAxisIndex(axis));
        }
        for (int i = 0; i < srcPlot.getRendererCount(); i++) {
          final XYItemRenderer renderer = srcPlot.getRenderer(i);
          // Renderers are shared by reference, so series styling set on a source renderer appears
          // unchanged in the print.
          dstPlot.setRenderer(i, renderer);
        }

        // Copy range markers
        for (final Layer layer : Layer.values()) {
          // A layer with no markers yields null here, which the check below skips.
          final Collection<?> moc = srcPlot.getRangeMarkers(layer);
          if (moc != null) {
            for (final Object mo : moc) {
              dstPlot.addRangeMarker((Marker) mo, layer);
            }
          }
        }
      }

      // Pie datasets, label generators and per-key section paints are carried over; keys without
      // an explicit source paint keep the destination's defaults.
      if (dstJFreeChart.getPlot() instanceof PiePlot) {
        final PiePlot dstPlot = (PiePlot) dstJFreeChart.getPlot();
        if (srcJFreeChart.getPlot() instanceof PiePlot) {
          final PiePlot srcPlot = (PiePlot) srcJFreeChart.getPlot();
          dstPlot.setDataset(srcPlot.getDataset());
          dstPlot.setLabelGenerator(srcPlot.getLabelGenerator());
          for (final Object key : srcPlot.getDataset().getKeys()) {
            if (srcPlot.getSectionPaint((Comparable) key) != null) {
              dstPlot.setSectionPaint((Comparable) key, srcPlot.getSectionPaint((Comparable) key));
            }
          }
        } else if (srcJFreeChart.getPlot() instanceof RingPlot) {
          final RingPlot srcPlot = (RingPlot) srcJFreeChart.getPlot();
          dstPlot.setDataset(srcPlot.getDataset());
          dstPlot.setLabelGenerator(srcPlot.getLabelGenerator());
          for (final Object key : srcPlot.getDataset().getKeys()) {
            if (srcPlot.getSectionPaint((Comparable) key) != null) {
              dstPlot.setSectionPaint((Comparable) key, srcPlot.getSectionPaint((Comparable) key));
            }
          }
        }
      }

      // Only the destination type is tested here; getCategoryPlot casts the source plot, so a
      // non-category source throws and the catch below ends the customization with the earlier
      // steps already applied.
      if (dstJFreeChart.getPlot() instanceof CategoryPlot) {
        final CategoryPlot srcPlot = srcJFreeChart.getCategoryPlot();
        final CategoryPlot dstPlot = dstJFreeChart.getCategoryPlot();
        dstPlot.setDomainAxis(0, srcPlot.getDomainAxis(0));
        dstPlot.getDomainAxis(0).setLabelFont(srcPlot.getDomainAxis(0).getLabelFont());
        dstPlot.getDomainAxis(0).setTickLabelFont(srcPlot.getDomainAxis(0).getTickLabelFont());

        for (int i = 0; i < srcPlot.getRangeAxisCount(); i++) {
          dstPlot.setRangeAxis(i, copyValueAxis(srcPlot.getRangeAxis(i)));
        }
        for (int i = 0; i < srcPlot.getDatasetCount(); i++) {
          // Category datasets are shared as they are and are not reduced by maxItems.
          dstPlot.setDataset(i, srcPlot.getDataset(i));
          final ValueAxis axis = srcPlot.getRangeAxisForDataset(i);
          dstPlot.mapDatasetToRangeAxis(i, srcPlot.getRangeAxisIndex(axis));
        }
        for (int i = 0; i < srcPlot.getRendererCount(); i++) {
          final CategoryItemRenderer renderer = srcPlot.getRenderer(i);
          dstPlot.setRenderer(i, renderer);
        }
      }

      dstJFreeChart.setBorderVisible(srcJFreeChart.isBorderVisible());

    } catch (final Exception exc) {
      // Any failure is printed and swallowed so report filling goes on; whatever was already
      // copied stays on the destination chart.
      exc.printStackTrace();
    }
  }

  /**
   * Always builds a fresh NumberAxis, whatever the source axis type, copying label text, paints,
   * angle, margins and fonts; range and tick settings are not copied, so the copy keeps NumberAxis
   * defaults.
   */
  private static ValueAxis copyValueAxis(final ValueAxis srcAxis) {
    final NumberAxis axisCopy = new NumberAxis(srcAxis.getLabel());
    axisCopy.setAxisLinePaint(srcAxis.getAxisLinePaint());
    axisCopy.setTickLabelPaint(srcAxis.getTickLabelPaint());
    axisCopy.setLabelPaint(srcAxis.getLabelPaint());
    axisCopy.setLabelAngle(srcAxis.getLabelAngle());
    axisCopy.setLowerMargin(srcAxis.getLowerMargin());
    axisCopy.setUpperMargin(srcAxis.getUpperMargin());
    axisCopy.setLabelFont(srcAxis.getLabelFont());
    axisCopy.setTickLabelFont(srcAxis.getTickLabelFont());
    return axisCopy;
  }

  /**
   * Returns a reduced copy for the four time-based dataset types and the source itself for any
   * other type. Each branch walks a series once, sums finite y-values into a bucket and writes
   * their mean when the index reaches the next step boundary or the last item. Example: 1000 items
   * and maxItems 250 give ratio 0.25 and step 4, so points are written at indices 4, 8, 12 … and
   * 999; the first averages indices 0–4, the later ones four items each.
   */
  private static XYDataset copyDataset(final XYDataset src, final int maxItems) {
    if (src instanceof TimeSeriesCollection) {
      final TimeSeriesCollection timeSeriesCollection = (TimeSeriesCollection) src;
      // The copy is a UTC collection whatever zone the source used.
      final TimeSeriesCollection dst = new TimeSeriesCollection(TimeZone.getTimeZone("UTC"));
      for (final Object tsO : timeSeriesCollection.getSeries()) {
        final TimeSeries ts = (TimeSeries) tsO;
        final TimeSeries dTs = new TimeSeries(ts.getKey());
        final int itemCount = ts.getItemCount();
        // With zero items the ratio is infinite, step stays 1 and the loop below does not run.
        final double ratio = (double) maxItems / itemCount;
        double step = 1;
        if (ratio < 1) {
          step = 1 / ratio;
        }
        double prevInsert = 0;
        int index = 0;
        Double val = null;
        int size = 0;
        for (final Object itemO : ts.getItems()) {
          final TimeSeriesDataItem tsdi = (TimeSeriesDataItem) itemO;

          // Boundaries are the truncated running sums of step, so a fractional step of 2.5 gives
          // boundaries 2, 5, 7, 10.
          final int nextIndex = (int) (prevInsert + step);

          // Null, NaN and infinite values are left out of both sum and count, so they do not
          // change the mean.
          if (tsdi.getValue() != null && Double.isFinite(tsdi.getValue().doubleValue())) {
            val = val != null ? val + tsdi.getValue().doubleValue() : tsdi.getValue().doubleValue();
            size++;
          }

          if (nextIndex == index || index == itemCount - 1) {
            // A bucket without any finite value is stored as a null value.
            final Double resultVal = val != null ? (val / size) : null;
            // The bucket takes the period of its last item; addOrUpdate overwrites any value
            // already stored for that period.
            dTs.addOrUpdate(tsdi.getPeriod(), resultVal);
            prevInsert = prevInsert + step;
            val = null;
            size = 0;
          }

          index++;
        }
        dst.addSeries(dTs);
      }
      return dst;
    } else if (src instanceof TimeTableXYDataset) {
      final TimeTableXYDataset timeTableDataset = (TimeTableXYDataset) src;
      final TimeTableXYDataset dst = new TimeTableXYDataset(TimeZone.getTimeZone("UTC"));
      for (int seriesIndex = 0; seriesIndex < timeTableDataset.getSeriesCount(); seriesIndex++) {
        final Comparable<?> seriesKey = timeTableDataset.getSeriesKey(seriesIndex);
        // A table dataset has one item count for all its series, so every series is split at the
        // same boundaries.
        final int itemCount = timeTableDataset.getItemCount();
        final double ratio = (double) maxItems / itemCount;
        double step = 1;
        if (ratio < 1) {
          step = 1 / ratio;
        }
        double prevInsert = 0;
        Double val = null;
        int size = 0;
        for (int index = 0; index < itemCount; index++) {
          final Number yValue = timeTableDataset.getY(seriesIndex, index);
          final int nextIndex = (int) (prevInsert + step);

          if (yValue != null && Double.isFinite(yValue.doubleValue())) {
            val = val != null ? val + yValue.doubleValue() : yValue.doubleValue();
            size++;
          }

          if (nextIndex == index || index == itemCount - 1) {
            final Double resultVal = val != null ? (val / size) : null;
            // A bucket with no finite value is written as 0 rather than null; the false flag
            // suppresses a change event for each add.
            dst.add(timeTableDataset.getTimePeriod(index), resultVal != null ? resultVal : 0, seriesKey, false);
            prevInsert = prevInsert + step;
            val = null;
            size = 0;
          }
        }
      }
      return dst;
    } else if (src instanceof FixedLengthTimeSeriesCollection) {
      final FixedLengthTimeSeriesCollection fixedLengthCollection = (FixedLengthTimeSeriesCollection) src;
      final TimeSeriesCollection dst = new TimeSeriesCollection(TimeZone.getTimeZone("UTC"));
      // seriesIndex follows the iteration order of getSeries and is used to read x- and y-values
      // from the collection by position.
      int seriesIndex = 0;
      for (final Object tsO : fixedLengthCollection.getSeries()) {
        final FixedLengthTimeSeries ts = (FixedLengthTimeSeries) tsO;
        final TimeSeries dTs = new TimeSeries(ts.getKey());
        final int itemCount = ts.getItemCount();
        final double ratio = (double) maxItems / itemCount;
        double step = 1;
        if (ratio < 1) {
          step = 1 / ratio;
        }
        double prevInsert = 0;
        int index = 0;
        Double val = null;
        int size = 0;
        for (int i = 0; i < ts.getItemCount(); i++) {
          final int nextIndex = (int) (prevInsert + step);

          final double yValue = fixedLengthCollection.getYValue(seriesIndex, i);

          if (Double.isFinite(yValue)) {
            val = val != null ? val + yValue : yValue;
            size++;
          }

          if (nextIndex == index || index == itemCount - 1) {
            final Double resultVal = val != null ? (val / size) : null;
            final Number xValue = fixedLengthCollection.getX(seriesIndex, i);
            // The x-value is read as epoch milliseconds and turned into a UTC Second, so any
            // sub-second part is dropped.
            dTs.addOrUpdate(toSecond(xValue.longValue()), resultVal);
            prevInsert = prevInsert + step;
            val = null;
            size = 0;
          }

          index++;
        }
        dst.addSeries(dTs);
        seriesIndex++;
      }
      return dst;
    } else if (src instanceof FixedLengthTimeTableXYDataset) {
      final FixedLengthTimeTableXYDataset fixedLengthTableDataset = (FixedLengthTimeTableXYDataset) src;
      final TimeTableXYDataset dst = new TimeTableXYDataset(TimeZone.getTimeZone("UTC"));
      for (int seriesIndex = 0; seriesIndex < fixedLengthTableDataset.getSeriesCount(); seriesIndex++) {
        final Comparable<?> seriesKey = fixedLengthTableDataset.getSeriesKey(seriesIndex);
        final int itemCount = fixedLengthTableDataset.getItemCount();
        final double ratio = (double) maxItems / itemCount;
        double step = 1;
        if (ratio < 1) {
          step = 1 / ratio;
        }
        double prevInsert = 0;
        Double val = null;
        int size = 0;
        for (int index = 0; index < itemCount; index++) {
          final Number yValue = fixedLengthTableDataset.getY(seriesIndex, index);
          final int nextIndex = (int) (prevInsert + step);

          if (yValue != null && Double.isFinite(yValue.doubleValue())) {
            val = val != null ? val + yValue.doubleValue() : yValue.doubleValue();
            size++;
          }

          if (nextIndex == index || index == itemCount - 1) {
            final Double resultVal = val != null ? (val / size) : null;
            // Same bucketing as the table branch above, with x-values converted to UTC seconds as
            // in the fixed-length collection branch.
            dst.add(toSecond(fixedLengthTableDataset.getX(seriesIndex, index).longValue()), resultVal != null ? resultVal : 0, seriesKey, false);
            prevInsert = prevInsert + step;
            val = null;
            size = 0;
          }
        }
      }
      return dst;
    }
    // Other dataset types come back unchanged and stay shared with the source plot.
    return src;
  }

  /**
   * Reads the timestamp as epoch milliseconds, splits it into UTC calendar fields and nests Day,
   * Hour, Minute and Second; e.g. 90061500 ms, one day plus 3661.5 seconds, gives hour 1, minute
   * 1, second 1 on the day after the epoch, with the 500 ms discarded.
   */
  private static Second toSecond(final long endTimestamp) {
    final LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), ZoneOffset.UTC);
    final Day day = new Day(ldt.getDayOfMonth(), ldt.getMonthValue(), ldt.getYear());
    final Hour hour = new Hour(ldt.getHour(), day);
    final Minute minute = new Minute(ldt.getMinute(), hour);
    return new Second(ldt.getSecond(), minute);
  }
}
