/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.graph, not served by any package registry).
 */
package org.eclipse.gef.graph;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class Edge {

	public static class Builder {

		private final Map<String, Object> attributes = new HashMap<>();
		private final Node source;
		private final Node target;

		public Builder(Node source, Node target) {
			this.source = source;
			this.target = target;
		}

		public Builder attr(String key, Object value) {
			attributes.put(key, value);
			return this;
		}

		public Edge buildEdge() {
			return new Edge(attributes, source, target);
		}
	}

	private final ObservableMap<String, Object> attributes = FXCollections.observableHashMap();
	private final Node source;
	private final Node target;
	public Edge(Map<String, Object> attributes, Node source, Node target) {
		this.attributes.putAll(attributes);
		this.source = source;
		this.target = target;
	}

	public ObservableMap<String, Object> getAttributes() {
		return attributes;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}
}
