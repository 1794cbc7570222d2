/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

import java.time.Instant;

/**
 * One measured point of an XYZ chart: x, y, z and a fourth value w (NaN for none), with the
 * time it was taken (null when unknown).
 */
public class XYZItem {

	private final Instant timestamp;
	private final double x;
	private final double y;
	private final double z;
	private final double w;

	public XYZItem(double x, double y, double z, double w) {
		this(null, x, y, z, w);
	}

	public XYZItem(Instant timestamp, double x, double y, double z, double w) {
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public Instant getTimetamp() {
		return timestamp;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public double getW() {
		return w;
	}

	@Override
	public String toString() {
		return String.format("(%s; %s; %s; %s)", x, y, z, w);
	}
}
