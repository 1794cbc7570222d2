/*
 * Calculation failure raised when variable instances depend on each other in a cycle. It keeps the
 * instances involved and can summarise their names.
 */
package de.selnenia.ewms.server.calculated;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.Collection;
import java.util.Collections;

public class CircleDependencyTreeException extends CalculationException {

	private static final long serialVersionUID = 1049814580815151455L;

	private final Collection<VariableInstance> circleDepTreeInstances;
	
	public CircleDependencyTreeException(Collection<VariableInstance> circleDepTreeInstances) {
		super("Cannot build dependency tree becouse of dependecy cirle.");
		// The caller's collection is wrapped in a read-only view, so callers of the getter cannot
		// change it.
		this.circleDepTreeInstances = Collections.unmodifiableCollection(circleDepTreeInstances);
	}

	public Collection<VariableInstance> getCircleDepTreeInstances() {
		return circleDepTreeInstances;
	}
	
	/**
	 * Lists at most four bracketed full names. Six instances give "[a], [b], [c], [d], ..."
	 * because the fifth pass adds the separator and the ellipsis before it stops. Exactly four
	 * give no ellipsis.
	 */
	public String getInternalMessage() {
		String message = "";
		int i = 0;
		for (VariableInstance deadlockInstance : this.circleDepTreeInstances) {
			if (i > 0) {
				message += ", ";
			}
			if (i > 3) {
				message += "...";
				break;
			}
			message += String.format("[%s]", deadlockInstance.getFullName());
			i++;
		}
		return message;
	}

}
