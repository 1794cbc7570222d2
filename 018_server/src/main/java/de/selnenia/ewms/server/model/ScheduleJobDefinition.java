/*
 * Base for schedule jobs that joins the job's descriptor data (id, name, default options,
 * description) with the IScheduleJob contract.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.schedules.JobDescriptor;

public abstract class ScheduleJobDefinition extends JobDescriptor implements IScheduleJob {

	public ScheduleJobDefinition(String jobId, String name, String defaultOptions, String description) {
		super(jobId, name, defaultOptions, description);
	}

}
