/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.parts;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.scene.Group;
import javafx.scene.Node;

import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.mvc.fx.parts.AbstractContentPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.zest.fx.behaviors.GraphLayoutBehavior;
import org.eclipse.gef.zest.fx.models.HidingModel;

/**
 * Part of a {@link Graph}: its nodes and edges are its children, edge visuals below node visuals.
 * It lays the graph out when it is activated and refreshes its node visuals when nodes are hidden
 * or shown.
 */
public class GraphPart extends AbstractContentPart<Group> {

	private final InvalidationListener hidingListener = o -> {
		for (IVisualPart<? extends Node> child : getChildrenUnmodifiable())
			if (child instanceof NodePart)
				child.refreshVisual();
	};

	@Override
	public Graph getContent() {
		return (Graph) super.getContent();
	}

	@Override
	protected SetMultimap<? extends Object, String> doGetContentAnchorages() {
		return HashMultimap.create();
	}

	@Override
	protected List<? extends Object> doGetContentChildren() {
		List<Object> children = new ArrayList<>(getContent().getNodes());
		children.addAll(getContent().getEdges());
		return children;
	}

	@Override
	protected Group doCreateVisual() {
		return new Group();
	}

	@Override
	protected void doRefreshVisual(Group visual) {
	}

	@Override
	protected void doAddChildVisual(IVisualPart<? extends Node> child, int index) {
		if (child instanceof EdgePart)
			getVisual().getChildren().add(0, child.getVisual());
		else
			getVisual().getChildren().add(child.getVisual());
	}

	@Override
	protected void doRemoveChildVisual(IVisualPart<? extends Node> child, int index) {
		getVisual().getChildren().remove(child.getVisual());
	}

	@Override
	protected void doActivate() {
		HidingModel hidingModel = getViewer().getAdapter(HidingModel.class);
		if (hidingModel != null)
			hidingModel.getHiddenNodesUnmodifiable().addListener(hidingListener);
		GraphLayoutBehavior layoutBehavior = getAdapter(GraphLayoutBehavior.class);
		if (layoutBehavior != null)
			layoutBehavior.applyLayout(true);
	}

	@Override
	protected void doDeactivate() {
		HidingModel hidingModel = getViewer().getAdapter(HidingModel.class);
		if (hidingModel != null)
			hidingModel.getHiddenNodesUnmodifiable().removeListener(hidingListener);
	}
}
