package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;

import org.jfree.chart.JFreeChart;

/**
 * Interface that is called whenever a series is drawn
 * 
 *
 */
public interface DrawSeriesListener {
	
	/**
	 * draw the series
	 * @param chart
	 * @param rootSeriesViewData
	 * @param allSeriesViewData
	 */
	public void drawSeries(JFreeChart chart, AxisViewPrefs rootSeriesViewData, AxisViewPrefs[] allSeriesViewData);
}
