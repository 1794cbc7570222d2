/*
 * Checks that TreeLayoutAlgorithm lays a graph out in rows by depth. Each test builds sized nodes
 * and edges, runs the layout through the layout helper and reads the locations back from
 * LayoutProperties. The first test uses a plain tree. The second uses a node with two parents and
 * a cycle without a root. Both require that no two nodes overlap.
 */
package de.selnenia.ewms.engin.gui.gef.layout.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.geometry.planar.Dimension;
import org.eclipse.gef.geometry.planar.Point;
import org.eclipse.gef.geometry.planar.Rectangle;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.graph.Node;
import org.eclipse.gef.layout.LayoutContext;
import org.eclipse.gef.layout.LayoutProperties;
import org.junit.jupiter.api.Test;

class TreeLayoutAlgorithmTest {

	private static Node node(double width, double height) {
		Node node = new Node();
		LayoutProperties.setSize(node, new Dimension(width, height));
		return node;
	}

	private static void layout(List<Node> nodes, List<Edge> edges) {
		new TreeLayoutAlgorithm(1).applyLayout(new LayoutContext(new Graph(Map.of(), nodes, edges), nodes, edges, new Rectangle(0, 0, 100, 100)), true);
	}

	private static double y(Node node) {
		return LayoutProperties.getLocation(node).y;
	}

	/**
	 * Treats each location as the center of its node. Two nodes overlap when their centers are
	 * closer than half their summed widths and also closer than half their summed heights; for
	 * example, widths 200 and 150 overlap across any x gap under 175.
	 */
	private static void assertNoOverlap(List<Node> nodes) {
		for (Node a : nodes)
			for (Node b : nodes) {
				if (a == b)
					continue;
				Point pa = LayoutProperties.getLocation(a), pb = LayoutProperties.getLocation(b);
				Dimension sa = LayoutProperties.getSize(a), sb = LayoutProperties.getSize(b);
				assertFalse(Math.abs(pa.x - pb.x) < (sa.width + sb.width) / 2 && Math.abs(pa.y - pb.y) < (sa.height + sb.height) / 2);
			}
	}

	@Test
	void placesEachLevelInItsOwnRowBelowItsParent() {
		Node root = node(200, 60), left = node(150, 30), right = node(80, 90), leaf = node(300, 20);
		// The nodes are listed out of tree order, so the rows cannot come from the list order.
		List<Node> nodes = List.of(leaf, right, root, left);
		layout(nodes, List.of(new Edge.Builder(root, left).buildEdge(), new Edge.Builder(root, right).buildEdge(),
				new Edge.Builder(left, leaf).buildEdge()));

		assertEquals(y(left), y(right));
		// The row's top is set by right, the tallest node in it at 90 high (half 45). Root's
		// bottom, 30 below its center, must lie above that top.
		assertTrue(y(root) + 30 <= y(left) - 45);
		// Leaf, 20 high (half 10), must start below the bottom of right, the lowest edge of the
		// second row.
		assertTrue(y(right) + 45 <= y(leaf) - 10);
		assertTrue(LayoutProperties.getLocation(left).x < LayoutProperties.getLocation(right).x);
		assertNoOverlap(nodes);
	}

	@Test
	void placesSharedNodesOnceAndNodesOnlyReachedByACycle() {
		// a diamond (d has two parents) and a cycle without a root
		Node a = node(50, 20), b = node(50, 20), c = node(50, 20), d = node(50, 20), x = node(50, 20), y = node(50, 20);
		List<Node> nodes = List.of(a, b, c, d, x, y);
		layout(nodes, List.of(new Edge.Builder(a, b).buildEdge(), new Edge.Builder(a, c).buildEdge(), new Edge.Builder(b, d).buildEdge(),
				new Edge.Builder(c, d).buildEdge(), new Edge.Builder(x, y).buildEdge(), new Edge.Builder(y, x).buildEdge()));

		nodes.forEach(n -> assertNotNull(LayoutProperties.getLocation(n)));
		assertTrue(y(d) > y(b));
		assertTrue(y(y) > y(x));
		assertNoOverlap(nodes);
		assertThrows(IllegalArgumentException.class, () -> new TreeLayoutAlgorithm(5));
	}
}
