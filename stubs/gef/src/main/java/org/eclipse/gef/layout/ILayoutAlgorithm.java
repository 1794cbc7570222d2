/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.layout, not served by any package registry).
 */
package org.eclipse.gef.layout;

/**
 * A layout algorithm, set as the graph attribute ZestProperties.GRAPH_LAYOUT_ALGORITHM. It reads
 * the nodes, edges and sizes of the context and sets each node's location (its centre) with
 * {@link LayoutProperties#setLocation}.
 */
public interface ILayoutAlgorithm {

	void applyLayout(LayoutContext layoutContext, boolean clean);
}
