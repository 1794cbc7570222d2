/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.graph, not served by any package registry).
 */
package org.eclipse.gef.graph;

import java.util.Collection;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * A graph of nodes and edges, each of the three with attributes (see ZestProperties for the keys
 * the viewer reads).
 */
public class Graph {

	private final ObservableMap<String, Object> attributes = FXCollections.observableHashMap();
	private final ObservableList<Node> nodes = FXCollections.observableArrayList();
	private final ObservableList<Edge> edges = FXCollections.observableArrayList();

	public Graph(Map<String, Object> attributes, Collection<? extends Node> nodes, Collection<? extends Edge> edges) {
		this.attributes.putAll(attributes);
		this.nodes.addAll(nodes);
		this.edges.addAll(edges);
	}

	public ObservableMap<String, Object> getAttributes() {
		return attributes;
	}

	public ObservableList<Node> getNodes() {
		return nodes;
	}

	public ObservableList<Edge> getEdges() {
		return edges;
	}
}
