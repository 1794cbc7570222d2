/*
 * Stand-in for the maker's JFreeChart extensions (not served by any package registry).
 */
package de.selnenia.jfree.data;

import java.util.ArrayList;

/**
 * The points of a series, each with an optional meta value (such as the cluster a point belongs
 * to).
 */
public class SeriesPointList extends ArrayList<SeriesPoint> {

	private static final long serialVersionUID = 1L;

	public SeriesPointList(int initialCapacity) {
		super(initialCapacity);
	}

	/** Appends a point with its meta value (null for none). */
	public void add(long timestamp, Double xValue, Double yValue, Double metaValue) {
		add(new MetaSeriesPoint(timestamp, xValue, yValue, metaValue));
	}

	/** The meta value of the point at the index, or null when it has none. */
	public Double getMetaValue(int index) {
		SeriesPoint point = get(index);
		return point instanceof MetaSeriesPoint ? ((MetaSeriesPoint) point).metaValue : null;
	}

	private static class MetaSeriesPoint extends SeriesPoint {

		private final Double metaValue;

		MetaSeriesPoint(long timestamp, Double xValue, Double yValue, Double metaValue) {
			super(timestamp, xValue, yValue);
			this.metaValue = metaValue;
		}
	}
}
