/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.behaviors;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;

import org.eclipse.gef.common.adapt.IAdaptable;
import org.eclipse.gef.geometry.planar.Dimension;
import org.eclipse.gef.geometry.planar.Point;
import org.eclipse.gef.geometry.planar.Rectangle;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.graph.Node;
import org.eclipse.gef.layout.ILayoutAlgorithm;
import org.eclipse.gef.layout.LayoutContext;
import org.eclipse.gef.layout.LayoutProperties;
import org.eclipse.gef.mvc.fx.parts.IContentPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.mvc.fx.viewer.IViewer;
import org.eclipse.gef.zest.fx.ZestProperties;
import org.eclipse.gef.zest.fx.models.HidingModel;
import org.eclipse.gef.zest.fx.parts.GraphPart;

/**
 * Adapter of a {@link GraphPart} that lays out its node visuals with the graph's
 * {@link ZestProperties#GRAPH_LAYOUT_ALGORITHM}, leaving hidden nodes out.
 */
public class GraphLayoutBehavior implements IAdaptable.Bound<IVisualPart<? extends javafx.scene.Node>> {

	private IVisualPart<? extends javafx.scene.Node> host;

	@Override
	public IVisualPart<? extends javafx.scene.Node> getAdaptable() {
		return host;
	}

	@Override
	public void setAdaptable(IVisualPart<? extends javafx.scene.Node> adaptable) {
		this.host = adaptable;
	}

	public GraphPart getHost() {
		return (GraphPart) host;
	}

	/**
	 * Hands the sizes and centres of the shown nodes to the layout algorithm and moves each node
	 * visual to the centre the algorithm set.
	 */
	public void applyLayout(boolean clean) {
		// Runs only when called, which here is from GraphPart's activation; unlike Zest, where the
		// behavior also lays the graph out again when the viewport size or the hidden nodes
		// change, nothing in this stub re-runs it.
		Graph graph = getHost().getContent();
		if (!(graph.getAttributes().get(ZestProperties.GRAPH_LAYOUT_ALGORITHM) instanceof ILayoutAlgorithm algorithm))
			return;
		IViewer viewer = getHost().getViewer();
		HidingModel hidingModel = viewer.getAdapter(HidingModel.class);

		List<Node> nodes = new ArrayList<>();
		Map<Node, javafx.scene.Node> visuals = new IdentityHashMap<>();
		for (Node node : graph.getNodes()) {
			IContentPart<? extends javafx.scene.Node> part = viewer.getContentPartMap().get(node);
			if (part == null || hidingModel != null && hidingModel.isHidden(node))
				continue;
			javafx.scene.Node visual = part.getVisual();
			Bounds bounds = visual.getBoundsInParent();
			LayoutProperties.setSize(node, new Dimension(bounds.getWidth(), bounds.getHeight()));
			LayoutProperties.setLocation(node, new Point(bounds.getCenterX(), bounds.getCenterY()));
			nodes.add(node);
			visuals.put(node, visual);
		}
		List<Edge> edges = new ArrayList<>();
		for (Edge edge : graph.getEdges())
			if (visuals.containsKey(edge.getSource()) && visuals.containsKey(edge.getTarget()))
				edges.add(edge);

		Bounds canvas = viewer.getCanvas().getLayoutBounds();
		algorithm.applyLayout(new LayoutContext(graph, nodes, edges,
				new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight())), clean);

		for (Node node : nodes) {
			Point location = LayoutProperties.getLocation(node);
			javafx.scene.Node visual = visuals.get(node);
			Bounds bounds = visual.getLayoutBounds();
			visual.relocate(location.x - bounds.getWidth() / 2, location.y - bounds.getHeight() / 2);
		}
	}
}
