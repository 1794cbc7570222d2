/*
 * Side of the chart on which a YAxis is drawn.
 */
package de.selnenia.ewms.core.charts;

/**
 * Achsenposition
 */
public enum YAxisLocation {

	Left,
	Right;

}
