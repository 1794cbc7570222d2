package de.selnenia.ewms.core.time;

import java.time.Instant;
import java.util.Map;

/**
 * Contract for a time range filter: its type, optional auto-update raster, custom view index,
 * phase map, from/to bounds and phases, and the range it resolves to for a given timeline phase.
 */
public interface ITimeRangeFilter {

	TimeRangeFilterType getType();

	Raster getAutoUpdateInterval();

	Integer getCustomViewIndex();

	Map<TimelinePhase, Instant> getPhases();

	Instant getFrom();

	Instant getTo();

	TimelinePhase getPhaseFrom();

	TimelinePhase getPhaseTo();

	TimeRange getTimeRange(TimelinePhase timelinePhase);

}
