/*
 * Chooses how IFutureTimeRange.getEndTimestamp pushes the end past now: by a duration or up to a
 * fixed timestamp.
 */
package de.selnenia.ewms.core.time;

public enum FutureTimeRangeType {
	FixedRange, FixedEndTimestamp;
}
