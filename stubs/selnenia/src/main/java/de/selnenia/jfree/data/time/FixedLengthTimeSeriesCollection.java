/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.data.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.jfree.data.xy.AbstractXYDataset;

/**
 * A dataset of {@link FixedLengthTimeSeries}: x is the item timestamp in epoch milliseconds, y its
 * value (null for a gap).
 */
public class FixedLengthTimeSeriesCollection extends AbstractXYDataset {

	private static final long serialVersionUID = 1L;

	private final List<FixedLengthTimeSeries> series = new ArrayList<>();

	/**
	 * @param zone the time zone of the chart; x values are instants, so they do not depend on it
	 */
	public FixedLengthTimeSeriesCollection(TimeZone zone) {
	}

	public void addSeries(FixedLengthTimeSeries timeSeries) {
		series.add(timeSeries);
		fireDatasetChanged();
	}

	public void removeAllSeries() {
		series.clear();
		fireDatasetChanged();
	}

	public List<FixedLengthTimeSeries> getSeries() {
		return Collections.unmodifiableList(series);
	}

	public FixedLengthTimeSeries getSeries(int index) {
		return series.get(index);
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
		return series.get(index).getItemCount();
	}

	@Override
	public Number getX(int index, int item) {
		return series.get(index).getTimestamp(item);
	}

	@Override
	public double getXValue(int index, int item) {
		return series.get(index).getTimestamp(item);
	}

	@Override
	public Number getY(int index, int item) {
		return series.get(index).getValue(item);
	}
}
