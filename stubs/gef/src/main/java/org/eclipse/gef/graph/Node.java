/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.graph, not served by any package registry).
 */
package org.eclipse.gef.graph;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class Node {

	private final ObservableMap<String, Object> attributes = FXCollections.observableHashMap();
	private Graph graph;

	public Node() {
	}

	public Node(Map<String, Object> attributes) {
		this.attributes.putAll(attributes);
	}

	public ObservableMap<String, Object> getAttributes() {
		return attributes;
	}

	public Graph getGraph() {
		return graph;
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}

	/**
	 * The edges of the containing graph that end at this node.
	 */
	public Set<Edge> getIncomingEdges() {
		Set<Edge> incoming = new LinkedHashSet<>();
		if (graph != null)
			for (Edge edge : graph.getEdges())
				if (edge.getTarget() == this)
					incoming.add(edge);
		return incoming;
	}

	/**
	 * The edges of the containing graph that start at this node.
	 */
	public Set<Edge> getOutgoingEdges() {
		Set<Edge> outgoing = new LinkedHashSet<>();
		if (graph != null)
			for (Edge edge : graph.getEdges())
				if (edge.getSource() == this)
					outgoing.add(edge);
		return outgoing;
	}
}
