package de.selnenia.ewms.core.fx.jfree;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Line and shape renderer for series with many items: each series line is drawn as one path, and
 * the shape, label and entity of an item are left out when the item lands on the pixel of the
 * item before it.
 */
public class EfficientXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

	private static final long serialVersionUID = 1L;

	public EfficientXYLineAndShapeRenderer() {
		// One path per series; the subclass turns this off again.
		setDrawSeriesLineAsPath(true);
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		// Only the item pass is thinned, and the first item of the state is always drawn. With the
		// line drawn as a path, its points come from another pass, so the line itself is
		// unchanged.
		if (isItemPass(pass) && item > state.getFirstItemIndex() && isRepeatable(series, item)
				&& ItemPixels.samePixel(plot, domainAxis, rangeAxis, dataArea, dataset, series, item)) {
			return;
		}
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}

	/**
	 * Whether the item looks like the one before it when both are on the same pixel, so that it
	 * can be left out.
	 */
	protected boolean isRepeatable(int series, int item) {
		// Subclasses whose items can look different from their neighbours say no here.
		return true;
	}
}
