package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.structure.StructureClass;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of a structure class, shown by StructureClassNodePart.
 */
public class StructureClassNode extends Node {

	/**
	 * Fixed for the node's lifetime; stored as given, null included.
	 */
	private final StructureClass structureClass;

	public StructureClassNode(StructureClass structureClass) {
		this.structureClass = structureClass;
	}

	public StructureClass getStructureClass() {
		return structureClass;
	}
}
