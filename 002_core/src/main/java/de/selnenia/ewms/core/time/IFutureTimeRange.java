/*
 * Describes an optional extension of a time window into the future. getEndTimestamp turns the type
 * and the configured values into an end timestamp and falls back to now whenever the range is
 * disabled or a value is missing.
 */
package de.selnenia.ewms.core.time;

public interface IFutureTimeRange {

	FutureTimeRangeType getFutureType();

	Long getFutureRange();

	Long getFutureEndTimestamp();

	boolean isEnabled();

	/**
	 * With now=1000, FixedRange 500 gives 1500, while FixedEndTimestamp 800 gives 1000 because
	 * Math.max keeps the end from falling before now.
	 */
	public default long getEndTimestamp(long now) {
		FutureTimeRangeType type = this.getFutureType();
		if(type == null || !this.isEnabled()) {
			return now;
		}
		switch (type) {
			case FixedEndTimestamp:
				Long endTs = this.getFutureEndTimestamp();
				return endTs != null ? Math.max(now, endTs) : now;
			case FixedRange:
				Long range = this.getFutureRange();
				return range != null ? now + range : now;
			default:
				return now;
		}
	}
}
