package de.selnenia.ewms.engin.gui.gef.graph;

import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;

import org.eclipse.gef.graph.Node;

/**
 * Graph node of a 2D characteristic instance, shown by Characteristic2DInstanceNodePart.
 */
public class Characteristic2DInstanceNode extends Node {

	/**
	 * Fixed for the node's lifetime; the constructor stores it as given, null included.
	 */
	private final Characteristic2DInstance instance;

	public Characteristic2DInstanceNode(Characteristic2DInstance instance) {
		this.instance = instance;
	}

	public Characteristic2DInstance getInstance() {
		return instance;
	}
}
