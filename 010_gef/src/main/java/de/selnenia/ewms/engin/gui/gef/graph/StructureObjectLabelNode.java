package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.structure.StructureObject;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of a structure object, shown as a plain label by StructureObjectLabelPart.
 */
public class StructureObjectLabelNode extends Node {

	/**
	 * Fixed for the node's lifetime; stored as given, null included.
	 */
	private final StructureObject structureObject;

	public StructureObjectLabelNode(StructureObject structureObject) {
		this.structureObject = structureObject;
	}

	public StructureObject getStructureObject() {
		return structureObject;
	}
}
