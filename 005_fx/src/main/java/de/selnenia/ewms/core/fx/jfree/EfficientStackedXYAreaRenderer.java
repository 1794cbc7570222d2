package de.selnenia.ewms.core.fx.jfree;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Stacked area renderer for series with many items: the entity area of an item is only worked
 * out (a costly clipped area) where the item's rounded area has a width, which is where the base
 * renderer adds an entity at all.
 */
public class EfficientStackedXYAreaRenderer extends StackedXYAreaRenderer2 {

	private static final long serialVersionUID = 1L;

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		// without rendering info the base renderer adds no entity
		super.drawItem(g2, state, dataArea, hasWidth(plot, domainAxis, dataArea, dataset, series, item) ? info : null,
				plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}

	// the area of an item reaches from the middle to the item before it to the middle to the item after it
	private boolean hasWidth(XYPlot plot, ValueAxis domainAxis, Rectangle2D dataArea, XYDataset dataset, int series, int item) {
		// Without rounding, every item passes its rendering info on.
		if (!getRoundXCoordinates()) {
			return true;
		}
		// The first and last items use themselves as neighbour, so their area reaches to one side
		// only: items at x 0 and 10 give item 0 the range 0 to 5.
		double x0 = dataset.getXValue(series, Math.max(item - 1, 0));
		double x1 = dataset.getXValue(series, item);
		double x2 = dataset.getXValue(series, Math.min(item + 1, dataset.getItemCount(series) - 1));
		// For example, left 12.4 and right 12.6 both round to 12, so the item has no width and
		// gets no entity.
		float left = (float) domainAxis.valueToJava2D((x0 + x1) / 2.0, dataArea, plot.getDomainAxisEdge());
		float right = (float) domainAxis.valueToJava2D((x1 + x2) / 2.0, dataArea, plot.getDomainAxisEdge());
		return Math.round(left) != Math.round(right);
	}
}
