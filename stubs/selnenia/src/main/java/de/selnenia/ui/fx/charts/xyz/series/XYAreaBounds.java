/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import javafx.geometry.Point2D;

/**
 * A polygon in the x/y plane that bounds an area, given as alternating x,y values.
 */
public class XYAreaBounds {

	private final Point2D[] points;

	public XYAreaBounds(double[] xyPairs) {
		points = new Point2D[xyPairs.length / 2];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point2D(xyPairs[2 * i], xyPairs[2 * i + 1]);
		}
	}

	public Point2D[] getPoints() {
		return points.clone();
	}

	/** Whether the point lies inside the polygon (even-odd rule). */
	public boolean contains(double x, double y) {
		boolean inside = false;
		for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
			Point2D a = points[i];
			Point2D b = points[j];
			if ((a.getY() > y) != (b.getY() > y)
					&& x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** The smallest x of the corners; NaN without corners. */
	public double getMinX() {
		return extreme(true, true);
	}

	public double getMaxX() {
		return extreme(true, false);
	}

	public double getMinY() {
		return extreme(false, true);
	}

	public double getMaxY() {
		return extreme(false, false);
	}

	private double extreme(boolean x, boolean min) {
		double result = Double.NaN;
		for (Point2D p : points) {
			double v = x ? p.getX() : p.getY();
			if (Double.isNaN(result) || (min ? v < result : v > result)) {
				result = v;
			}
		}
		return result;
	}
}
