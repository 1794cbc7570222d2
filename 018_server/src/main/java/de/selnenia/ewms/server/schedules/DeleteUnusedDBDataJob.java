/*
 * Defines a schedule job with a fixed id and display name and no default options; its run method
 * does nothing.
 */
package de.selnenia.ewms.server.schedules;

import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.server.model.ScheduleJobDefinition;

import java.time.Instant;

public class DeleteUnusedDBDataJob extends ScheduleJobDefinition {

	public DeleteUnusedDBDataJob() {
		super("de.selnenia.ewms.server.schedules.deleteunuseddbdata", "Delete Unsused DB Data", null, null);
	}

	@Override
	public void run(Schedule schedule, Instant executionTimestamp) {
	}

}
