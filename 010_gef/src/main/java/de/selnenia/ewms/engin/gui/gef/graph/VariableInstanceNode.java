/*
 * Wraps one variable instance in a GEF graph node so that its part can read the instance back. The
 * reference is fixed at construction.
 */
package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.variable.VariableInstance;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of a variable instance, shown by VariableInstanceNodePart.
 */
public class VariableInstanceNode extends Node {

	private final VariableInstance variableInstance;

	public VariableInstanceNode(VariableInstance variableInstance) {
		this.variableInstance = variableInstance;
	}

	public VariableInstance getVariableInstance() {
		return variableInstance;
	}
}
