/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.parts;

import javafx.scene.Group;
import javafx.scene.Node;

import org.eclipse.gef.mvc.fx.parts.AbstractVisualPart;
import org.eclipse.gef.mvc.fx.parts.IRootPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

/**
 * Root part of a Zest viewer: a group holding the visuals of the content parts.
 */
public class ZestFxRootPart extends AbstractVisualPart<Group> implements IRootPart<Group> {

	private IViewer viewer;

	@Override
	public IViewer getAdaptable() {
		return viewer;
	}

	@Override
	public void setAdaptable(IViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public IViewer getViewer() {
		return viewer;
	}

	@Override
	public IRootPart<? extends Node> getRoot() {
		return this;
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
		getVisual().getChildren().add(index, child.getVisual());
	}

	@Override
	protected void doRemoveChildVisual(IVisualPart<? extends Node> child, int index) {
		getVisual().getChildren().remove(child.getVisual());
	}
}
