/*
 * Immutable time range filter of type CustomView that keeps a view index and fixed from/to
 * instants. It has no phases and no auto-update interval, and it resolves to the same range for
 * any phase.
 */
package de.selnenia.ewms.core.time;

import java.time.Instant;
import java.util.Map;

public class CustomViewTimeRangeFilter implements ITimeRangeFilter {

	private final int customViewIndex;
	private final Instant from;
	private final Instant to;

	/**
	 * The bounds are stored as given, with no check that from lies before to or that either is
	 * non-null.
	 */
	public CustomViewTimeRangeFilter(int viewIndex, Instant from, Instant to) {
		this.customViewIndex = viewIndex;
		this.from = from;
		this.to = to;
	}

	@Override
	public TimeRangeFilterType getType() {
		return TimeRangeFilterType.CustomView;
	}

	@Override
	public Raster getAutoUpdateInterval() {
		return null;
	}

	@Override
	public Integer getCustomViewIndex() {
		return this.customViewIndex;
	}

	@Override
	public Map<TimelinePhase, Instant> getPhases() {
		return null;
	}

	@Override
	public Instant getFrom() {
		return this.from;
	}

	@Override
	public Instant getTo() {
		return this.to;
	}

	@Override
	public TimelinePhase getPhaseFrom() {
		return null;
	}

	@Override
	public TimelinePhase getPhaseTo() {
		return null;
	}

	@Override
	public TimeRange getTimeRange(TimelinePhase timelinePhase) {
		return new TimeRange(this.from, this.to);
	}

}
