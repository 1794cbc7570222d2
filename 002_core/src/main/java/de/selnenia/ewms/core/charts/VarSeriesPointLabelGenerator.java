package de.selnenia.ewms.core.charts;

import org.jfree.data.xy.XYDataset;

/**
 * Interface generating String label for a point in a XYLineChart taken from a VarSeries2D
 */
public interface VarSeriesPointLabelGenerator {

	/**
	 * Generates String label for a point in a XYLineChart taken from a VarSeries2D
	 *
	 * @param dataset     the dataset.
	 * @param seriesIndex the series index (zero-based).
	 * @param pointIndex  the point index (zero-based).
	 *
	 * @return A label.
	 */
	String generateLabel(XYDataset dataset, int seriesIndex, int pointIndex);
}
