/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.geometry, not served by any package registry).
 */
package org.eclipse.gef.geometry.planar;

public class Point {

	public double x;
	public double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
