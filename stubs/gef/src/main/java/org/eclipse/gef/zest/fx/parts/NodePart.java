/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.parts;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.scene.Group;
import javafx.scene.control.Label;

import org.eclipse.gef.graph.Node;
import org.eclipse.gef.mvc.fx.parts.AbstractContentPart;
import org.eclipse.gef.zest.fx.ZestProperties;
import org.eclipse.gef.zest.fx.models.HidingModel;

/**
 * Part of a graph {@link Node}. Its default visual is a framed label; subclasses give their own.
 * Refreshing sets the CSS id, hides the visual while the node is hidden and sizes the visual to
 * its preferred size.
 */
public class NodePart extends AbstractContentPart<Group> {

	private Label label;

	@Override
	public Node getContent() {
		return (Node) super.getContent();
	}

	@Override
	protected SetMultimap<? extends Object, String> doGetContentAnchorages() {
		return HashMultimap.create();
	}

	@Override
	protected List<? extends Object> doGetContentChildren() {
		return Collections.emptyList();
	}

	@Override
	protected Group doCreateVisual() {
		label = new Label();
		label.setStyle("-fx-background-color: white; -fx-border-color: black; -fx-padding: 5;");
		return new Group(label);
	}

	@Override
	protected void doRefreshVisual(Group visual) {
		Object cssId = getContent().getAttributes().get(ZestProperties.ELEMENT_CSS_ID);
		visual.setId(cssId == null ? null : cssId.toString());
		if (label != null)
			label.setText(Objects.toString(getContent().getAttributes().get(ZestProperties.ELEMENT_LABEL), ""));
		HidingModel hidingModel = getViewer().getAdapter(HidingModel.class);
		visual.setVisible(hidingModel == null || !hidingModel.isHidden(getContent()));
		// Sized and laid out now, not at the next pulse, so a layout can measure the visual.
		visual.applyCss();
		visual.autosize();
		visual.layout();
	}
}
