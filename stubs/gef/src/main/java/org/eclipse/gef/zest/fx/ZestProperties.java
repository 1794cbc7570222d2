/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx;

import org.eclipse.gef.graph.Node;

/**
 * Attribute keys of graphs, nodes and edges read by the Zest parts.
 */
public final class ZestProperties {

	/** Graph: the {@link org.eclipse.gef.layout.ILayoutAlgorithm} placing its nodes. */
	public static final String GRAPH_LAYOUT_ALGORITHM = "graph-layout-algorithm";

	/** Node or edge: the CSS id of its visual. */
	public static final String ELEMENT_CSS_ID = "element-css-id";

	/** Node or edge: its label text. */
	public static final String ELEMENT_LABEL = "element-label";

	/** Edge: a JavaFX node drawn at its source end, pointing along the x axis to the source. */
	public static final String EDGE_SOURCE_DECORATION = "edge-source-decoration";

	/** Node: the JavaFX node used as its shape. */
	public static final String NODE_SHAPE = "node-shape";

	private ZestProperties() {
	}

	public static void setShape(Node node, javafx.scene.Node shape) {
		node.getAttributes().put(NODE_SHAPE, shape);
	}
}
