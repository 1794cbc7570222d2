/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.layout, not served by any package registry).
 */
package org.eclipse.gef.layout;

import org.eclipse.gef.geometry.planar.Dimension;
import org.eclipse.gef.geometry.planar.Point;
import org.eclipse.gef.graph.Node;

/**
 * Layout values kept as node attributes: the location is the centre of the node.
 */
public final class LayoutProperties {

	public static final String LOCATION_PROPERTY = "location";
	public static final String SIZE_PROPERTY = "size";

	private LayoutProperties() {
	}

	public static Point getLocation(Node node) {
		return (Point) node.getAttributes().get(LOCATION_PROPERTY);
	}

	public static void setLocation(Node node, Point location) {
		node.getAttributes().put(LOCATION_PROPERTY, location);
	}

	public static Dimension getSize(Node node) {
		return (Dimension) node.getAttributes().get(SIZE_PROPERTY);
	}

	public static void setSize(Node node, Dimension size) {
		node.getAttributes().put(SIZE_PROPERTY, size);
	}
}
