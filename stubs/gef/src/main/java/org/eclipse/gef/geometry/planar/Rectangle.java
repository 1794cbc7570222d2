/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.geometry, not served by any package registry).
 */
package org.eclipse.gef.geometry.planar;

public class Rectangle {

	private double x;
	private double y;
	private double width;
	private double height;

	public Rectangle() {
	}

	public Rectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Rectangle setSize(double width, double height) {
		this.width = width;
		this.height = height;
		return this;
	}
}
