/*
 * Wraps one structure object in a GEF graph node so that its part can read the object back. The
 * reference is fixed at construction.
 */
package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.structure.StructureObject;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of a structure object, shown by StructureObjectNodePart.
 */
public class StructureObjectNode extends Node {

	private final StructureObject structureObject;

	public StructureObjectNode(StructureObject structureObject) {
		this.structureObject = structureObject;
	}

	public StructureObject getStructureObject() {
		return structureObject;
	}
}
