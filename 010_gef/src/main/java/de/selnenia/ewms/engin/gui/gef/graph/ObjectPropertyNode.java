package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.StructureObject;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of one property of a structure object, shown by ObjectPropertyNodePart.
 */
public class ObjectPropertyNode extends Node {

	/**
	 * Both are kept because the node stands for this property on this particular object, not on
	 * its class.
	 */
	private final StructureObject object;
	private final Property property;

	public ObjectPropertyNode(StructureObject object, Property property) {
		this.object = object;
		this.property = property;
	}

	public StructureObject getObject() {
		return object;
	}

	public Property getProperty() {
		return property;
	}
}
