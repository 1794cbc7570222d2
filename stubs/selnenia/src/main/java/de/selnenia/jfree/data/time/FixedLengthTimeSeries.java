/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.data.time;

import de.selnenia.jfree.data.SeriesPoint;

import java.util.List;

import org.jfree.data.general.Series;

/**
 * A time series whose items are fixed when it is made: one item per point, at the point's
 * timestamp (epoch milliseconds), with the point's y value (null for a gap).
 */
public class FixedLengthTimeSeries extends Series {

	private static final long serialVersionUID = 1L;

	private final long[] timestamps;
	private final Double[] values;

	public FixedLengthTimeSeries(List<SeriesPoint> points, String name) {
		super(name);
		timestamps = new long[points.size()];
		values = new Double[points.size()];
		int i = 0;
		for (SeriesPoint point : points) {
			timestamps[i] = point.getTimestamp();
			values[i] = point.getYValue();
			i++;
		}
	}

	@Override
	public int getItemCount() {
		return timestamps.length;
	}

	/** The timestamp of the item in epoch milliseconds. */
	public long getTimestamp(int item) {
		return timestamps[item];
	}

	/** The value of the item, or null for a gap. */
	public Double getValue(int item) {
		return values[item];
	}
}
