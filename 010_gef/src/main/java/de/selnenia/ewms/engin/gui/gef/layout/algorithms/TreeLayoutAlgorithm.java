package de.selnenia.ewms.engin.gui.gef.layout.algorithms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.geometry.planar.Point;
import org.eclipse.gef.geometry.planar.Rectangle;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Node;
import org.eclipse.gef.layout.ILayoutAlgorithm;
import org.eclipse.gef.layout.LayoutContext;
import org.eclipse.gef.layout.LayoutProperties;

/**
 * Lays a graph out as a tree growing downwards: an edge leads from a parent to its child, the nodes
 * without a parent are the roots, and each level of the tree gets a row of its own. A node reached
 * from several parents is placed once, below the first one found (breadth first); nodes that only
 * a cycle reaches are laid out as further trees from the first of them. Each subtree takes its own
 * columns and a parent is centred above its children, so no two nodes overlap. The trees start at
 * the top of the bounds, centred in them while they fit.
 */
public class TreeLayoutAlgorithm implements ILayoutAlgorithm {

	public static final int TOP_DOWN = 1;

	private static final double HORIZONTAL_SPACING = 20;
	private static final double VERTICAL_SPACING = 40;

	public TreeLayoutAlgorithm() {
		this(TOP_DOWN);
	}

	/**
	 * Any other direction is rejected at construction rather than laid out wrongly.
	 */
	public TreeLayoutAlgorithm(int direction) {
		// Top down is the only direction the views use.
		if (direction != TOP_DOWN)
			throw new IllegalArgumentException("Unsupported tree layout direction " + direction);
	}

	@Override
	public void applyLayout(LayoutContext layoutContext, boolean clean) {
		Node[] nodes = layoutContext.getNodes();
		Map<Node, List<Node>> successors = new HashMap<>();
		Set<Node> hasParent = new HashSet<>();
		for (Node node : nodes)
			successors.put(node, new ArrayList<>());
		for (Edge edge : layoutContext.getEdges()) {
			successors.get(edge.getSource()).add(edge.getTarget());
			// A self-loop does not make a node a child, so a node with only a self-loop stays a
			// root.
			if (edge.getSource() != edge.getTarget())
				hasParent.add(edge.getTarget());
		}

		// Spanning forest: first the trees of the roots, then those of the nodes only cycles reach.
		Map<Node, List<Node>> children = new HashMap<>();
		Map<Node, Integer> levels = new HashMap<>();
		List<Node> roots = new ArrayList<>();
		for (Node node : nodes)
			if (!hasParent.contains(node))
				growTree(node, successors, roots, children, levels);
		// Second pass for nodes only cycles reach: every node then has a level and belongs to one
		// tree.
		for (Node node : nodes)
			if (!levels.containsKey(node))
				growTree(node, successors, roots, children, levels);

		// Each level is as high as its highest node.
		List<Double> levelHeights = new ArrayList<>();
		for (Node node : nodes) {
			int level = levels.get(node);
			while (levelHeights.size() <= level)
				levelHeights.add(0d);
			levelHeights.set(level, Math.max(levelHeights.get(level), LayoutProperties.getSize(node).getHeight()));
		}

		Map<Node, Double> widths = new HashMap<>();
		// Starting at minus one spacing gives n - 1 gaps for n trees: widths 100 and 50 give 170.
		double width = -HORIZONTAL_SPACING;
		for (Node root : roots)
			width += subtreeWidth(root, children, widths) + HORIZONTAL_SPACING;

		Rectangle bounds = layoutContext.getBounds();
		// A forest wider than the bounds starts at their left edge instead of reaching out to the
		// left.
		double x = bounds.getX() + Math.max(0, (bounds.getWidth() - width) / 2);
		for (Node root : roots) {
			place(root, x, bounds.getY(), children, widths, levelHeights);
			x += widths.get(root) + HORIZONTAL_SPACING;
		}
	}

	// Adds the tree of root, breadth first, over the nodes no tree holds yet.
	private static void growTree(Node root, Map<Node, List<Node>> successors, List<Node> roots, Map<Node, List<Node>> children, Map<Node, Integer> levels) {
		roots.add(root);
		levels.put(root, 0);
		Deque<Node> queue = new ArrayDeque<>(List.of(root));
		while (!queue.isEmpty()) {
			Node parent = queue.poll();
			// Leaves get an empty list too, so subtreeWidth and place can read children of every
			// tree node.
			children.put(parent, new ArrayList<>());
			for (Node child : successors.get(parent))
				if (!levels.containsKey(child)) {
					levels.put(child, levels.get(parent) + 1);
					children.get(parent).add(child);
					queue.add(child);
				}
		}
	}

	// The width of a node's columns: the wider of the node and its children side by side.
	private static double subtreeWidth(Node node, Map<Node, List<Node>> children, Map<Node, Double> widths) {
		double childrenWidth = -HORIZONTAL_SPACING;
		for (Node child : children.get(node))
			childrenWidth += subtreeWidth(child, children, widths) + HORIZONTAL_SPACING;
		// A node of width 200 over children of 150 and 80 takes max(200, 150 + 20 + 80) = 250.
		double width = Math.max(LayoutProperties.getSize(node).getWidth(), childrenWidth);
		widths.put(node, width);
		return width;
	}

	// Centres the node in its columns starting at x and in its level's row starting at y.
	private static void place(Node node, double x, double y, Map<Node, List<Node>> children, Map<Node, Double> widths, List<Double> levelHeights) {
		// levelHeights is cut by one level per recursion step, so index 0 is always this node's
		// row.
		double levelHeight = levelHeights.get(0);
		// The location is the node's centre, so every node of a row is centred on the row's
		// middle.
		LayoutProperties.setLocation(node, new Point(x + widths.get(node) / 2, y + levelHeight / 2));

		double childrenWidth = -HORIZONTAL_SPACING;
		for (Node child : children.get(node))
			childrenWidth += widths.get(child) + HORIZONTAL_SPACING;
		// Children are centred in the parent's columns: columns of 300 from x 0 over children of
		// 250 start at 25.
		double childX = x + (widths.get(node) - childrenWidth) / 2;
		for (Node child : children.get(node)) {
			// The next row starts below this row's full height, so rows line up across all
			// subtrees.
			place(child, childX, y + levelHeight + VERTICAL_SPACING, children, widths, levelHeights.subList(1, levelHeights.size()));
			childX += widths.get(child) + HORIZONTAL_SPACING;
		}
	}
}
