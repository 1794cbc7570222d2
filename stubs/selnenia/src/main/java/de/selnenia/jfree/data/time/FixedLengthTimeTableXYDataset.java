/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.data.time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.TableXYDataset;

/**
 * A table of {@link FixedLengthTimeSeries} for area and stacked area charts: all series share
 * the x values, which are the timestamps of all their items in ascending order; a series has a
 * null y where it has no item at a timestamp.
 */
public class FixedLengthTimeTableXYDataset extends AbstractXYDataset implements TableXYDataset {

	private static final long serialVersionUID = 1L;

	private final List<FixedLengthTimeSeries> series = new ArrayList<>();
	private long[] timestamps = new long[0];
	private final List<Double[]> values = new ArrayList<>();

	/**
	 * @param zone the time zone of the chart; x values are instants, so they do not depend on it
	 */
	public FixedLengthTimeTableXYDataset(TimeZone zone) {
	}

	public void addSeries(FixedLengthTimeSeries timeSeries) {
		series.add(timeSeries);
		rebuildTable();
		fireDatasetChanged();
	}

	public void removeAllSeries() {
		series.clear();
		rebuildTable();
		fireDatasetChanged();
	}

	private void rebuildTable() {
		TreeSet<Long> allTimestamps = new TreeSet<>();
		for (FixedLengthTimeSeries s : series) {
			for (int i = 0; i < s.getItemCount(); i++) {
				allTimestamps.add(s.getTimestamp(i));
			}
		}
		timestamps = allTimestamps.stream().mapToLong(Long::longValue).toArray();
		Map<Long, Integer> columns = new HashMap<>();
		for (int i = 0; i < timestamps.length; i++) {
			columns.put(timestamps[i], i);
		}
		values.clear();
		for (FixedLengthTimeSeries s : series) {
			Double[] row = new Double[timestamps.length];
			for (int i = 0; i < s.getItemCount(); i++) {
				row[columns.get(s.getTimestamp(i))] = s.getValue(i);
			}
			values.add(row);
		}
	}

	@Override
	public int getItemCount() {
		return timestamps.length;
	}

	@Override
	public int getSeriesCount() {
		return series.size();
	}

	@Override
	public Comparable<?> getSeriesKey(int index) {
		return series.get(index).getKey();
	}

	@Override
	public int getItemCount(int index) {
		return timestamps.length;
	}

	@Override
	public Number getX(int index, int item) {
		return timestamps[item];
	}

	@Override
	public double getXValue(int index, int item) {
		return timestamps[item];
	}

	@Override
	public Number getY(int index, int item) {
		return values.get(index)[item];
	}
}
