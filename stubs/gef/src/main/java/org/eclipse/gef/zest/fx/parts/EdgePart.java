/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx.parts;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.mvc.fx.parts.AbstractContentPart;
import org.eclipse.gef.mvc.fx.parts.IVisualPart;
import org.eclipse.gef.zest.fx.ZestProperties;

/**
 * Part of a graph {@link Edge}, anchored on the parts of its source and target node. It draws a
 * straight line between the borders of the two node visuals, with the label in the middle and the
 * source decoration at the source end, and follows the node visuals when they move or hide.
 */
public class EdgePart extends AbstractContentPart<Group> {

	public static final String SOURCE_ROLE = "START";
	public static final String TARGET_ROLE = "END";

	private final Line line = new Line();
	private final Text label = new Text();
	private final InvalidationListener anchorageListener = o -> refreshVisual();
	private Node sourceDecoration;

	@Override
	public Edge getContent() {
		return (Edge) super.getContent();
	}

	@Override
	protected SetMultimap<? extends Object, String> doGetContentAnchorages() {
		SetMultimap<Object, String> anchorages = LinkedHashMultimap.create();
		anchorages.put(getContent().getSource(), SOURCE_ROLE);
		anchorages.put(getContent().getTarget(), TARGET_ROLE);
		return anchorages;
	}

	@Override
	protected List<? extends Object> doGetContentChildren() {
		return Collections.emptyList();
	}

	@Override
	protected Group doCreateVisual() {
		line.getStyleClass().add("curve");
		return new Group(line, label);
	}

	@Override
	protected void doAttachToAnchorageVisual(IVisualPart<? extends Node> anchorage, String role) {
		anchorage.getVisual().boundsInParentProperty().addListener(anchorageListener);
		anchorage.getVisual().visibleProperty().addListener(anchorageListener);
	}

	@Override
	protected void doDetachFromAnchorageVisual(IVisualPart<? extends Node> anchorage, String role) {
		anchorage.getVisual().boundsInParentProperty().removeListener(anchorageListener);
		anchorage.getVisual().visibleProperty().removeListener(anchorageListener);
	}

	@Override
	protected void doRefreshVisual(Group visual) {
		// Only the CSS id, label and source decoration are read here, unlike GEF, which also
		// applies the target decoration, curve style and router.
		Map<String, Object> attributes = getContent().getAttributes();
		Object cssId = attributes.get(ZestProperties.ELEMENT_CSS_ID);
		visual.setId(cssId == null ? null : cssId.toString());
		Object decoration = attributes.get(ZestProperties.EDGE_SOURCE_DECORATION);
		if (decoration != sourceDecoration) {
			visual.getChildren().remove(sourceDecoration);
			sourceDecoration = decoration instanceof Node node ? node : null;
			if (sourceDecoration != null)
				visual.getChildren().add(sourceDecoration);
		}
		label.setText(Objects.toString(attributes.get(ZestProperties.ELEMENT_LABEL), ""));

		Node source = getAnchorageVisual(SOURCE_ROLE);
		Node target = getAnchorageVisual(TARGET_ROLE);
		visual.setVisible(source != null && target != null && source.isVisible() && target.isVisible());
		if (!visual.isVisible())
			return;
		Bounds sourceBounds = source.getBoundsInParent();
		Bounds targetBounds = target.getBoundsInParent();
		Point2D start = border(sourceBounds, targetBounds.getCenterX(), targetBounds.getCenterY());
		Point2D end = border(targetBounds, sourceBounds.getCenterX(), sourceBounds.getCenterY());
		line.setStartX(start.getX());
		line.setStartY(start.getY());
		line.setEndX(end.getX());
		line.setEndY(end.getY());
		Bounds labelBounds = label.getLayoutBounds();
		label.relocate((start.getX() + end.getX() - labelBounds.getWidth()) / 2, (start.getY() + end.getY() - labelBounds.getHeight()) / 2);
		if (sourceDecoration != null)
			sourceDecoration.getTransforms().setAll(new Translate(start.getX(), start.getY()),
					new Rotate(Math.toDegrees(Math.atan2(end.getY() - start.getY(), end.getX() - start.getX()))));
	}

	private Node getAnchorageVisual(String role) {
		for (Map.Entry<IVisualPart<? extends Node>, String> anchorage : getAnchoragesUnmodifiable().entries())
			if (role.equals(anchorage.getValue()))
				return anchorage.getKey().getVisual();
		return null;
	}

	// The point where the line from the centre of bounds towards (x, y) leaves bounds.
	private static Point2D border(Bounds bounds, double x, double y) {
		double dx = x - bounds.getCenterX();
		double dy = y - bounds.getCenterY();
		double scale = Math.min(dx == 0 ? Double.POSITIVE_INFINITY : bounds.getWidth() / 2 / Math.abs(dx),
				dy == 0 ? Double.POSITIVE_INFINITY : bounds.getHeight() / 2 / Math.abs(dy));
		if (Double.isInfinite(scale))
			return new Point2D(bounds.getCenterX(), bounds.getCenterY());
		return new Point2D(bounds.getCenterX() + dx * scale, bounds.getCenterY() + dy * scale);
	}
}
