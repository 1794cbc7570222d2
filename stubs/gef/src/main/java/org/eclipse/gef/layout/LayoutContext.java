/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.layout, not served by any package registry).
 */
package org.eclipse.gef.layout;

import java.util.Collection;

import org.eclipse.gef.geometry.planar.Rectangle;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.graph.Node;

/**
 * What a layout algorithm works on: the nodes to lay out (hidden ones left out), the edges
 * between them and the bounds of the area to fill.
 */
public class LayoutContext {

	private final Graph graph;
	private final Node[] nodes;
	private final Edge[] edges;
	private final Rectangle bounds;

	public LayoutContext(Graph graph, Collection<Node> nodes, Collection<Edge> edges, Rectangle bounds) {
		this.graph = graph;
		this.nodes = nodes.toArray(new Node[0]);
		this.edges = edges.toArray(new Edge[0]);
		this.bounds = bounds;
	}

	public Graph getGraph() {
		return graph;
	}

	public Node[] getNodes() {
		return nodes;
	}

	public Edge[] getEdges() {
		return edges;
	}

	public Rectangle getBounds() {
		return bounds;
	}
}
