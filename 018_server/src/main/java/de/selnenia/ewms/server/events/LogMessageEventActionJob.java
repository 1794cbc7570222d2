/*
 * Provides an event action job that writes the action's event messages into the log database. Each
 * message produced for the fired instances becomes one User log entry. The entry uses the action's
 * level, the event's string form as its source, and the time the job runs.
 */
package de.selnenia.ewms.server.events;

import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.server.logger.LogDB;
import de.selnenia.ewms.server.model.EventActionJobDefinition;

import java.time.Instant;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

/**
 * Published as an EventActionJobDefinition component, so it can be picked up as a job
 * implementation under the id passed to super.
 */
@Component(service = EventActionJobDefinition.class)
public class LogMessageEventActionJob extends EventActionJobDefinition {

	public LogMessageEventActionJob() {
		super("de.selnenia.ewms.server.events.messagelogjob", "Message Log Event Job", null);
	}

	@Override
	public void run(EventAction eventAction, Map<VariableInstance, IVarValue> firedInstances) {
		// One log entry is written per returned message, each stamped with its own Instant.now().
		String[] messages = getEventMessages(eventAction, firedInstances);
		
		for(String message: messages) {
			LogMessage logMessage = new LogMessage(Instant.now(), LogType.User, eventAction.getLevel(), eventAction.getEvent().toString(), message);
			
			LogDB.addMessage(logMessage);
		}
	}
}
