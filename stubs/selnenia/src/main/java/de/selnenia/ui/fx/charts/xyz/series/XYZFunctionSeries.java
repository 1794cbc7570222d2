/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz.series;

/**
 * A surface given by functions: z of x and y, and optionally w of x, y and z. The charts sample
 * it over the x/y range they show.
 */
public class XYZFunctionSeries extends XYZSeries {

	/** z at (x, y); NaN where the function is undefined. */
	@FunctionalInterface
	public interface ZFunction {
		double getZ(double x, double y);
	}

	/** w at (x, y, z); NaN where the function is undefined. */
	@FunctionalInterface
	public interface WFunction {
		double getW(double x, double y, double z);
	}

	private final ZFunction zFunction;
	private final WFunction wFunction;

	/**
	 * @param wFunction the w function, or null when the surface has no w
	 */
	public XYZFunctionSeries(String name, ZFunction zFunction, WFunction wFunction) {
		super(name);
		this.zFunction = zFunction;
		this.wFunction = wFunction;
	}

	public boolean hasW() {
		return wFunction != null;
	}

	/** The values on the grid: [x index][y index][0 for z, 1 for w (only with a w function)]. */
	public double[][][] getZW(double[] xs, double[] ys) {
		double[][][] result = new double[xs.length][ys.length][];
		for (int xi = 0; xi < xs.length; xi++) {
			for (int yi = 0; yi < ys.length; yi++) {
				double z = zFunction.getZ(xs[xi], ys[yi]);
				result[xi][yi] = wFunction != null ? new double[] { z, wFunction.getW(xs[xi], ys[yi], z) }
						: new double[] { z };
			}
		}
		return result;
	}
}
