/*
 * Defines a job driven by a schedule: run receives the current time, while start and stop are
 * optional hooks that do nothing by default.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.schedules.Schedule;

import java.time.Instant;

/**
 * Job definition for {@link Schedule}.
 */
public interface IScheduleJob {

	void run(Schedule schedule, Instant currentTime);

	default void start(Schedule schedule) {
	}

	default void stop(Schedule schedule) {
	}

}
