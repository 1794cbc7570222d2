/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.models;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.eclipse.gef.graph.Node;
import org.eclipse.gef.zest.fx.parts.NodePart;

/**
 * Viewer model of the hidden nodes. A hidden node's visual and the edges at it are invisible, and
 * layouts leave it out.
 */
public class HidingModel {

	private final ObservableSet<Node> hiddenNodes = FXCollections.observableSet();
	// One wrapper, kept here: it listens weakly to hiddenNodes and must live as long as its users.
	private final ObservableSet<Node> hiddenNodesUnmodifiable = FXCollections.unmodifiableObservableSet(hiddenNodes);

	public void hide(NodePart nodePart) {
		hiddenNodes.add(nodePart.getContent());
	}

	public void show(NodePart nodePart) {
		hiddenNodes.remove(nodePart.getContent());
	}

	public boolean isHidden(Node node) {
		return hiddenNodes.contains(node);
	}

	public ObservableSet<Node> getHiddenNodesUnmodifiable() {
		return hiddenNodesUnmodifiable;
	}
}
