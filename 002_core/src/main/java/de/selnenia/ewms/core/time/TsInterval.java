/*
 * Holds a mutable time span in epoch milliseconds and offers overlap, intersection and merge
 * arithmetic on it. Only the constructor checks that the end lies after the start; the setters and
 * merge change the bounds without that check. Equality compares both bounds, while ordering looks
 * only at the start.
 */
package de.selnenia.ewms.core.time;

import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class TsInterval implements Comparable<TsInterval> {
	private long fromTs;
	private long toTs;

	/**
	 * Rejects empty and inverted spans, so (1000, 1000) throws; the message shows both bounds in
	 * the system default zone.
	 */
	public TsInterval(long fromTs, long toTs) {
		if (toTs <= fromTs) {
			LocalDateTime from = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs), ZoneId.systemDefault());
			LocalDateTime to = LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs), ZoneId.systemDefault());
			throw new IllegalArgumentException(
					String.format("Illegal Interval bounds to (%s) <= from (%s)",
							TimeFormatType.DateTimeHMs.format(to), TimeFormatType.DateTimeHMs.format(from)));
		}

		this.fromTs = fromTs;
		this.toTs = toTs;
	}

	public long getFromTs() {
		return fromTs;
	}

	public long getToTs() {
		return toTs;
	}

	public void setFromTs(long fromTs) {
		this.fromTs = fromTs;
	}

	public void setToTs(long toTs) {
		this.toTs = toTs;
	}

	/**
	 * Negative when the spans are disjoint and zero when they only touch: [0,10] against [20,30]
	 * gives 10 - 20 = -10.
	 */
	public long getIntersectDuration(long intervalFromTs, long intervalToTs) {
		return Math.min(toTs, intervalToTs) - Math.max(fromTs, intervalFromTs);
	}

	public long getIntersectDuration(TsInterval interval) {
		return getIntersectDuration(interval.fromTs, interval.toTs);
	}

	/**
	 * Returns null instead of an empty span: [0,10] and [10,20] give from = to = 10, which the
	 * constructor would reject.
	 */
	public TsInterval getIntersectInterval(TsInterval interval) {
		long from = Math.max(fromTs, interval.fromTs);
		long to = Math.min(toTs, interval.toTs);
		return from < to ? new TsInterval(from, to) : null;
	}

	/**
	 * Also covers any gap between the two spans: [0,10] merged with [20,30] becomes [0,30].
	 */
	public void merge(long intervalFromTs, long intervalToTs) {
		fromTs = Math.min(fromTs, intervalFromTs);
		toTs = Math.max(toTs, intervalToTs);
	}

	public void merge(TsInterval interval) {
		merge(interval.fromTs, interval.toTs);
	}

	public TsInterval copy() {
		return new TsInterval(fromTs, toTs);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TsInterval)) {
			return false;
		}

		final TsInterval interval = (TsInterval) obj;

		if (fromTs == interval.fromTs && toTs == interval.toTs) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int hashCode = TsInterval.class.hashCode();
		hashCode += 7 * fromTs;
		hashCode += 17 * toTs;

		return hashCode;
	}

	/**
	 * Spans with the same start but different ends compare as 0 even though they are not equal.
	 */
	@Override
	public int compareTo(TsInterval o) {
		return Long.compare(fromTs, o.fromTs);
	}

	@Override
	public String toString() {
		return String.format("[%s - %s]",
				TimeFormatType.DateTimeHMsMs
						.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs), ZoneId.systemDefault())),
				TimeFormatType.DateTimeHMsMs
						.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs), ZoneId.systemDefault())));
	}
}
