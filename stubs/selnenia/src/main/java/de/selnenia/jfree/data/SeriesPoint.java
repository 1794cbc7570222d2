/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.data;

/**
 * One point of a chart series: the timestamp of its value in epoch milliseconds (null when the
 * point has none), an x value (null when the point is placed by its timestamp) and a y value
 * (null for a gap).
 */
public class SeriesPoint {

	private final Long timestamp;
	private final Double xValue;
	private final Double yValue;

	public SeriesPoint(Double xValue, Double yValue) {
		this(null, xValue, yValue);
	}

	public SeriesPoint(Long timestamp, Double xValue, Double yValue) {
		this.timestamp = timestamp;
		this.xValue = xValue;
		this.yValue = yValue;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Double getXValue() {
		return xValue;
	}

	public Double getYValue() {
		return yValue;
	}

	@Override
	public String toString() {
		return String.format("[%s; %s; %s]", timestamp, xValue, yValue);
	}
}
