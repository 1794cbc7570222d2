package de.selnenia.ewms.core.fx.jfree;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Area renderer for series with many items: an item in the same pixel column as the item before
 * it is drawn without an entity (the costly clipped tooltip area), the area looks the same.
 */
public class EfficientXYAreaRenderer extends XYAreaRenderer2 {

	private static final long serialVersionUID = 1L;

	// a state without rendering info, with which the base renderer adds no entity
	private final transient XYItemRendererState stateWithoutEntities = new XYItemRendererState(null);

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		boolean repeated = item > state.getFirstItemIndex()
				&& ItemPixels.sameColumn(plot, domainAxis, dataArea, dataset, series, item);
		super.drawItem(g2, repeated ? stateWithoutEntities : state, dataArea, info, plot, domainAxis, rangeAxis,
				dataset, series, item, crosshairState, pass);
	}
}
