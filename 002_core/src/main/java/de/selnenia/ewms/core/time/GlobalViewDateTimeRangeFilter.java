/*
 * Immutable time range filter of type GlobalView_Date with fixed from/to instants. It carries no
 * view index, phases or auto-update interval, and each phase resolves to the same range.
 */
package de.selnenia.ewms.core.time;

import java.time.Instant;
import java.util.Map;

public class GlobalViewDateTimeRangeFilter implements ITimeRangeFilter {

	private final Instant from;
	private final Instant to;

	public GlobalViewDateTimeRangeFilter(Instant from, Instant to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public TimeRangeFilterType getType() {
		return TimeRangeFilterType.GlobalView_Date;
	}

	@Override
	public Raster getAutoUpdateInterval() {
		return null;
	}

	@Override
	public Integer getCustomViewIndex() {
		return null;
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
