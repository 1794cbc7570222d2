/*
 * Defines the work an event action performs, given the action itself and the variable instances
 * that fired it, each with its value.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.Map;

/**
 * Job definition for {@link EventAction}.
 */
public interface IEventActionJob {

	void run(EventAction eventAction, Map<VariableInstance, IVarValue> firedInstances);

}
