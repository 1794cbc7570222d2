package de.selnenia.ewms.core.fx.jfree;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Area renderer for series with many items: instead of one clipped entity area per item (costly
 * to build, and searched on every mouse move), each pixel column of the plot gets one entity, for
 * the last item drawn into it, reaching from the zero line to its value.
 */
public class EfficientXYAreaRenderer extends XYAreaRenderer2 {

	private static final long serialVersionUID = 1L;

	// a state without rendering info, with which the base renderer adds no entity
	private final transient XYItemRendererState stateWithoutEntities = new XYItemRendererState(null);

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		super.drawItem(g2, stateWithoutEntities, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item,
				crosshairState, pass);

		EntityCollection entities = state.getEntityCollection();
		// Only the last item drawn into a pixel column gets an entity, so an item is skipped when
		// the next one falls into its column. The last item of a series always gets one.
		if (entities == null || !getItemVisible(series, item)
				|| (item + 1 < dataset.getItemCount(series) && ItemPixels.sameColumn(plot, domainAxis, dataArea, dataset, series, item + 1))) {
			return;
		}
		// floor gives the left edge of the pixel column; the rectangle below is one pixel wide.
		double x = Math.floor(domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea, plot.getDomainAxisEdge()));
		double y = dataset.getYValue(series, item);
		// An item without a value maps onto the zero line. Its column then has no height, is empty
		// and gets no entity.
		double transY = rangeAxis.valueToJava2D(Double.isNaN(y) ? 0.0 : y, dataArea, plot.getRangeAxisEdge());
		double transZero = rangeAxis.valueToJava2D(0.0, dataArea, plot.getRangeAxisEdge());
		Rectangle2D column = new Rectangle2D.Double(x, Math.min(transY, transZero), 1, Math.abs(transY - transZero));
		// On a horizontal plot the domain axis runs vertically, so x and y and width and height
		// swap.
		if (plot.getOrientation() == org.jfree.chart.plot.PlotOrientation.HORIZONTAL) {
			column = new Rectangle2D.Double(column.getY(), column.getX(), column.getHeight(), column.getWidth());
		}
		// Clipped to the data area, so a value beyond the axis range ends at the plot's edge.
		Rectangle2D hotspot = column.createIntersection(dataArea);
		if (hotspot.isEmpty()) {
			return;
		}
		XYToolTipGenerator generator = getToolTipGenerator(series, item);
		String tip = generator != null ? generator.generateToolTip(dataset, series, item) : null;
		String url = getURLGenerator() != null ? getURLGenerator().generateURL(dataset, series, item) : null;
		entities.add(new XYItemEntity(hotspot, dataset, series, item, tip, url));
	}
}
