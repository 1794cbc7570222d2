/*
 * Names four plot kinds and carries no behaviour.
 */
package de.selnenia.ewms.core.charts;

public enum PlotType
{
	XYPlot, RingPlot,
	PiePlot, BarPlot;
}
