/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.geometry, not served by any package registry).
 */
package org.eclipse.gef.geometry.planar;

public class Dimension {

	public double width;
	public double height;

	public Dimension() {
	}

	public Dimension(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
