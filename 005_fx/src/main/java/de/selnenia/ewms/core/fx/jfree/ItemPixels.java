package de.selnenia.ewms.core.fx.jfree;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * Compares the pixels of neighbouring data items, so that the efficient renderers can leave out
 * the work for an item that lands where the item before it already is.
 */
final class ItemPixels {

	private ItemPixels() {
	}

	/** True when the item and the one before it fall into the same pixel column of the domain axis. */
	static boolean sameColumn(XYPlot plot, ValueAxis domainAxis, Rectangle2D dataArea, XYDataset dataset, int series, int item) {
		// Item 0 has no item before it, so it is never in the same column.
		return item > 0 && pixel(domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea, plot.getDomainAxisEdge()))
				== pixel(domainAxis.valueToJava2D(dataset.getXValue(series, item - 1), dataArea, plot.getDomainAxisEdge()));
	}

	/** True when the item and the one before it fall onto the same pixel. */
	static boolean samePixel(XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea, XYDataset dataset, int series, int item) {
		return sameColumn(plot, domainAxis, dataArea, dataset, series, item)
				&& pixel(rangeAxis.valueToJava2D(dataset.getYValue(series, item), dataArea, plot.getRangeAxisEdge()))
				== pixel(rangeAxis.valueToJava2D(dataset.getYValue(series, item - 1), dataArea, plot.getRangeAxisEdge()));
	}

	// NaN gives a value that equals nothing, so items without a value are never taken as repeated
	private static double pixel(double java2D) {
		// 10.2 and 10.9 both give 10, the same pixel; 10.9 and 11.0 give different ones.
		return Math.floor(java2D);
	}
}
