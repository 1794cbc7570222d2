/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.chart.axis;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

/**
 * A number axis with original bounds: while both are set (lower below upper) the axis shows
 * them, and its auto range returns to them instead of the data range, so that an
 * {@link de.selnenia.jfree.chart.plot.UnzoomableXYPlot} unzooms to them.
 */
public class UnzoomableNumberAxis extends NumberAxis {

	private static final long serialVersionUID = 1L;

	private Double originalLowerBound;
	private Double originalUpperBound;

	public UnzoomableNumberAxis(String label) {
		super(label);
	}

	/** Sets the original lower bound, or null for none. */
	public void setOriginalLowerBound(Double lowerBound) {
		originalLowerBound = lowerBound;
		applyOriginalRange();
	}

	/** Sets the original upper bound, or null for none. */
	public void setOriginalUpperBound(Double upperBound) {
		originalUpperBound = upperBound;
		applyOriginalRange();
	}

	/** The original bounds as a range, or null unless both are set and lower is below upper. */
	public Range getOriginalRange() {
		if (originalLowerBound == null || originalUpperBound == null || !(originalLowerBound < originalUpperBound)) {
			return null;
		}
		return new Range(originalLowerBound, originalUpperBound);
	}

	private void applyOriginalRange() {
		Range original = getOriginalRange();
		if (original != null) {
			setRange(original, false, true);
		}
	}

	@Override
	protected void autoAdjustRange() {
		Range original = getOriginalRange();
		if (original != null) {
			setRange(original, false, false);
		} else {
			super.autoAdjustRange();
		}
	}
}
