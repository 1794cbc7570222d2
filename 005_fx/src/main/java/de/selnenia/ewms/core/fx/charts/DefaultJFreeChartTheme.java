/*
 * Builds the chart look in the constructor: fonts derived from the JavaFX default family, white
 * backgrounds, grid paint, zero axis offset and a flat bar painter. apply runs the standard theme
 * first, then customApply for title, legend and plot spacing, then applyAnnotationStyle. For XY
 * plots, applyAnnotationStyle replaces every subtitle with a semi-transparent legend drawn inside
 * the plot. Category, pie and ring plots keep their legend at the top. The range-axis line flag is
 * read only by applyToRangeAxis, which apply never calls.
 */
package de.selnenia.ewms.core.fx.charts;

import java.awt.Color;
import java.util.LinkedList;

import javafx.scene.text.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

/**
 * Theme for JFreeChart
 * 
 *
 */
public class DefaultJFreeChartTheme extends StandardChartTheme {
  
  private static final long serialVersionUID = -1634137686994828329L;
  
  /**
   * Only the family name is taken from the JavaFX default font, so the AWT fonts used by
   * JFreeChart match the family of the JavaFX UI.
   */
  private static final String FONT_NAME = Font.getDefault().getName();
  
  private static final java.awt.Font REGULAR_FONT = new java.awt.Font(FONT_NAME, java.awt.Font.PLAIN, 11);
  private static final java.awt.Font LARGE_FONT = new java.awt.Font(FONT_NAME, java.awt.Font.PLAIN, 13);
  /**
   * Shares the 13pt font, so extra-large and large chart text render at the same size.
   */
  private static final java.awt.Font EXTRA_LARGE_FONT = LARGE_FONT;
  
  /**
   * One shared instance built at class load; changing it, e.g. with setRangeAxisLineVisible,
   * affects every later caller of getChartTheme.
   */
  private static final DefaultJFreeChartTheme INSTANCE = new DefaultJFreeChartTheme("EOS");
  
  private boolean rangeAxisLineVisible = true;
  
  public DefaultJFreeChartTheme(String name) {
    super(name);
    
    setTitlePaint(Color.decode("#004e86"));
    setExtraLargeFont(EXTRA_LARGE_FONT);
    setLargeFont(LARGE_FONT);
    setRegularFont(REGULAR_FONT);
    setRangeGridlinePaint(Color.decode("#C0C0C0"));
    setPlotBackgroundPaint(Color.white);
    setChartBackgroundPaint(Color.white);
    setGridBandPaint(Color.red);
    // For XY and category plots this is overridden after apply by customApply's 4-pixel offset on
    // each side.
    setAxisOffset(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
    setBarPainter(new StandardBarPainter());
    // The field defaults to true, but themed range axes start without an axis line unless a caller
    // switches it back on.
    setRangeAxisLineVisible(false);
  }
  
  public static DefaultJFreeChartTheme getChartTheme() {
    return INSTANCE;
  }
  
  public boolean isRangeAxisLineVisible() {
    return rangeAxisLineVisible;
  }
  
  public void setRangeAxisLineVisible(boolean rangeAxisLineVisible) {
    this.rangeAxisLineVisible = rangeAxisLineVisible;
  }
  
  @Override
  public void apply(JFreeChart chart) {
    // The standard theme must run first, because it resets fonts and paints that the two custom
    // steps then override.
    super.apply(chart);
    customApply(chart);
    applyAnnotationStyle(chart);
  }
  
  public void applyToRangeAxis(ValueAxis axis) {
    // applyToValueAxis is not public in StandardChartTheme; this wrapper lets callers style a
    // single axis and then apply the line-visibility flag.
    super.applyToValueAxis(axis);
    axis.setAxisLineVisible(this.isRangeAxisLineVisible());
  }
  
  private static void customApply(JFreeChart chart) {
    if (chart.getTitle() != null) {
      chart.getTitle().setPadding(new RectangleInsets(5, 0, 0, 0));
    }

    if (chart.getLegend() != null) {
      chart.getLegend().setBorder(0.5, 0.5, 0.5, 0.5);
      chart.getLegend().setMargin(new RectangleInsets(5, 5, 5, 5));
      chart.getLegend().setPadding(new RectangleInsets(5, 5, 5, 5));
      chart.getLegend().setItemLabelPadding(new RectangleInsets(5, 3, 5, 10));
    }
    
    RectangleInsets axisOffset = new RectangleInsets(4, 4, 4, 4);
    
    if (chart.getPlot() instanceof XYPlot) {
      XYPlot xyPlot = chart.getXYPlot();
      xyPlot.setAxisOffset(axisOffset);
    } else if (chart.getPlot() instanceof CategoryPlot) {
      CategoryPlot catPlot = chart.getCategoryPlot();
      catPlot.setAxisOffset(axisOffset);
    }
    chart.getPlot().setOutlineVisible(false);
  }
  
  private static void applyAnnotationStyle(JFreeChart chart) {
    Plot plot = chart.getPlot();
    if (plot instanceof XYPlot) {
      // remove subtitles
      chart.setSubtitles(new LinkedList<>());
      
      LegendTitle lt = new LegendTitle(plot);
      lt.setItemFont(REGULAR_FONT);
      lt.setItemLabelPadding(new RectangleInsets(5, 0, 5, 5));
      lt.setLegendItemGraphicPadding(new RectangleInsets(5,5,5,5));
      // A near-white background at 50% alpha keeps the data drawn under the legend visible.
      lt.setBackgroundPaint(new Color(.994f, .994f, .994f, .5f));
      lt.setFrame(new BlockBorder(Color.decode("#F0F0F0")));
      lt.setPadding(new RectangleInsets(5,5,5,5));
      lt.setPosition(RectangleEdge.TOP);
      
      // The legend's top-left corner is placed just inside the top-left corner of the plot.
      XYTitleAnnotation ta = new XYTitleAnnotation(0.01, 0.99, lt, RectangleAnchor.TOP_LEFT);
      double relWidth = 0.5;
      // Limits the legend to half the width of the data area.
      ta.setMaxWidth(relWidth);
      ((XYPlot) plot).addAnnotation(ta);
    } else if ((plot instanceof CategoryPlot || plot instanceof PiePlot || plot instanceof RingPlot)
        && chart.getLegend() != null) {
      // Restyles the existing legend in place; charts without a legend are left untouched.
      chart.getLegend().setItemLabelPadding(new RectangleInsets(5, 0, 5, 5));
      chart.getLegend().setLegendItemGraphicPadding(new RectangleInsets(5,5,5,5));
      chart.getLegend().setPosition(RectangleEdge.TOP);
      chart.getLegend().setFrame(new BlockBorder(Color.WHITE));
    }
  }
}
