/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

/**
 * How a brush stroke changes an area surface: raise it, lower it, or pull it toward the average
 * under the starting point.
 */
public enum AreaSurfaceEditMode {
	Amplify,
	Reduce,
	Equate
}
