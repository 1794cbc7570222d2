/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.graph, not served by any package registry).
 */
package org.eclipse.gef.graph;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class Node {

	private final ObservableMap<String, Object> attributes = FXCollections.observableHashMap();

	public ObservableMap<String, Object> getAttributes() {
		return attributes;
	}
}
