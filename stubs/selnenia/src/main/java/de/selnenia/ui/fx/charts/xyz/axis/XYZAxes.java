/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.axis;

/**
 * The X, Y and Z axes of an XYZ chart and, when the chart has one, the W axis (the fourth value
 * of the items, shown as color). Charts can share one set of axes.
 */
public class XYZAxes {

	private final XYZAxis xAxis;
	private final XYZAxis yAxis;
	private final XYZAxis zAxis;
	private final XYZAxis wAxis;

	/** New axes with these names and no W axis. */
	public XYZAxes(String xName, String yName, String zName) {
		this(new XYZAxis(xName), new XYZAxis(yName), new XYZAxis(zName), null);
	}

	/** New axes with these names, W included. */
	public XYZAxes(String xName, String yName, String zName, String wName) {
		this(new XYZAxis(xName), new XYZAxis(yName), new XYZAxis(zName), new XYZAxis(wName));
	}

	/** Axes made of existing ones; wAxis may be null for none. */
	public XYZAxes(XYZAxis xAxis, XYZAxis yAxis, XYZAxis zAxis, XYZAxis wAxis) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.zAxis = zAxis;
		this.wAxis = wAxis;
	}

	public XYZAxis getXAxis() {
		return xAxis;
	}

	public XYZAxis getYAxis() {
		return yAxis;
	}

	public XYZAxis getZAxis() {
		return zAxis;
	}

	/** The W axis, or null when the chart has none. */
	public XYZAxis getWAxis() {
		return wAxis;
	}
}
