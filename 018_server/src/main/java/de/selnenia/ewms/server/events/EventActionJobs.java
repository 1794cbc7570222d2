/*
 * Holds a static registry of event action job definitions keyed by their job id, filled through
 * addJob and read by getJob when actions are dispatched. Adding a second definition with the same
 * id replaces the first.
 */
package de.selnenia.ewms.server.events;

import de.selnenia.ewms.core.events.EventActionJobDescriptor;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.model.EventActionJobDefinition;
import de.selnenia.ewms.server.model.IEventActionJob;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.fx.core.log.Logger;

public class EventActionJobs {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(EventActionJobs.class.getName());


	private static final Map<String, EventActionJobDefinition> jobs = new HashMap<>();

	public static final void addJob(EventActionJobDefinition scheduleJob) {
		jobs.put(scheduleJob.getJobId(), scheduleJob);
	}

	/**
	 * Returns a new list, so later registrations do not change a list already handed out.
	 */
	public static Collection<EventActionJobDescriptor> getDescriptors() {
		return jobs.values().stream().collect(Collectors.toList());
	}

	public static IEventActionJob getJob(String jobId) {
		return jobs.get(jobId);
	}
}
