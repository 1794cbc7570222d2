/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz;

import de.selnenia.ui.fx.charts.xyz.series.XYZItem;

/**
 * The bounds of the x, y, z and w values an XYZ chart shows. A bound is NaN when it is unknown.
 */
public class XYZDataViewRange {

	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;
	private final double minZ;
	private final double maxZ;
	private final double minW;
	private final double maxW;

	public XYZDataViewRange(double minX, double maxX, double minY, double maxY, double minZ, double maxZ,
			double minW, double maxW) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.minW = minW;
		this.maxW = maxW;
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMinZ() {
		return minZ;
	}

	public double getMaxZ() {
		return maxZ;
	}

	public double getMinW() {
		return minW;
	}

	public double getMaxW() {
		return maxW;
	}

	/**
	 * Whether x, y and z of the item lie within the bounds. W is checked too when both W bounds
	 * and the item's w are known.
	 */
	public boolean contains(XYZItem item) {
		boolean wInside = Double.isNaN(minW) || Double.isNaN(maxW) || Double.isNaN(item.getW())
				|| (item.getW() >= minW && item.getW() <= maxW);
		return item.getX() >= minX && item.getX() <= maxX && item.getY() >= minY && item.getY() <= maxY
				&& item.getZ() >= minZ && item.getZ() <= maxZ && wInside;
	}

	@Override
	public String toString() {
		return String.format("x [%s, %s], y [%s, %s], z [%s, %s], w [%s, %s]", minX, maxX, minY, maxY, minZ, maxZ,
				minW, maxW);
	}
}
