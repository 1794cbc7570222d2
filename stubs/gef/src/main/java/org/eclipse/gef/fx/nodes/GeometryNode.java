/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.fx, not served by any package registry).
 */
package org.eclipse.gef.fx.nodes;

import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeType;

import org.eclipse.gef.geometry.planar.Rectangle;

/**
 * A resizable node drawing its geometry; resizing the node resizes the geometry. The rectangle
 * is the only geometry drawn.
 */
public class GeometryNode<T extends Rectangle> extends Region {

	private final javafx.scene.shape.Rectangle shape = new javafx.scene.shape.Rectangle();
	private T geometry;

	public GeometryNode(T geometry) {
		getChildren().add(shape);
		setGeometry(geometry);
	}

	private void setGeometry(T geometry) {
		this.geometry = geometry;
		shape.setX(geometry.getX());
		shape.setY(geometry.getY());
		shape.setWidth(geometry.getWidth());
		shape.setHeight(geometry.getHeight());
	}

	@Override
	public void resize(double width, double height) {
		super.resize(width, height);
		geometry.setSize(width, height);
		setGeometry(geometry);
	}

	public void setFill(Paint fill) {
		shape.setFill(fill);
	}

	public void setStroke(Paint stroke) {
		shape.setStroke(stroke);
	}

	public void setStrokeType(StrokeType strokeType) {
		shape.setStrokeType(strokeType);
	}
}
