/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.axis;

/**
 * How the items of an XYZ chart are colored: in the series' base color, or from the W value along
 * a color scale.
 */
public enum ItemColorPolicy {
	SeriesBaseColor,
	WMonoscale,
	WRedToGreen,
	WGreenToRed,
	WRedToBlue,
	WBlueToRed,
	WRGB,
	WBGR
}
