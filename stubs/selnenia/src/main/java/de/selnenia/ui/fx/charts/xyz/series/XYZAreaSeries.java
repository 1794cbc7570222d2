/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import javafx.geometry.Point2D;

/**
 * A surface over an x/y area whose values a subclass gives on a grid. Its area may be bounded by
 * a polygon, and the 2D chart edits it with brush strokes (see {@link AreaSurfaceEditMode}).
 */
public abstract class XYZAreaSeries extends XYZSeries {

	protected XYZAreaSeries(String name) {
		super(name);
	}

	/** The values on the grid: [x index][y index][0 for z, 1 for w (only if {@link #hasW()})]. */
	public abstract double[][][] getZW(double[] xs, double[] ys);

	public abstract boolean hasW();

	/** The polygon that bounds the area, or null when it is unbounded. */
	public abstract XYAreaBounds getXYAreaBounds();

	/**
	 * Changes the surface around editPoint within the radii, by up to the amplitudes, as the edit
	 * mode says; initialPoint is where the stroke began.
	 */
	public abstract void modifySurface(AreaSurfaceEditMode editMode, Point2D initialPoint, Point2D editPoint,
			double xRadius, double yRadius, double zAmplitude, double wAmplitude);

	/** Reports that the values changed, so that the charts draw the surface again. */
	public void update() {
		fireChanged();
	}
}
