/*
 * Base for event action jobs that carry their own descriptor data, with a helper that renders one
 * text message per fired variable instance.
 */
package de.selnenia.ewms.server.model;

import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.events.EventActionJobDescriptor;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.ArrayList;
import java.util.Map;

public abstract class EventActionJobDefinition extends EventActionJobDescriptor implements IEventActionJob {

	public EventActionJobDefinition(String jobId, String name, String description) {
		super(jobId, name, description);
	}

	/**
	 * Returns null when the action has no message pattern; otherwise there is one message per map
	 * entry, in the map's iteration order.
	 */
	protected static String[] getEventMessages(EventAction eventAction, Map<VariableInstance, IVarValue> firedInstances) {
		if (eventAction.getMessagePattern() == null) return null;
		ArrayList<String> messages = new ArrayList<>();

		for (Map.Entry<VariableInstance, IVarValue> entry : firedInstances.entrySet()) {
			VariableInstance instance = entry.getKey();
			IVarValue val = entry.getValue();
			String value;
			// Infinite and NaN values are shown as "NaN" instead of being formatted by the
			// variable's measuring unit.
			if (Double.isFinite(val.getValue())) {
				value = instance.getVariable().getMeasuringUnit().formatValue(val.getValue());
			} else {
				value = "NaN";
			}
			String objName = instance.getStructureObject().toString();
			String varName = instance.getVariable().toString();
			// The pattern gets the formatted value, the object name and the variable name as its
			// first, second and third arguments, e.g. "%2$s: %1$s".
			messages.add(String.format(eventAction.getMessagePattern(), value, objName, varName));
		}
		return messages.toArray(String[]::new);
	}
}
