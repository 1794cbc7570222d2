package de.selnenia.ewms.core.characteristic;

/**
 * A point of an extreme line of a 3D characteristic: its x and y position, the z value there and
 * the w value (NaN without a w axis).
 */
public class ExtremePoint {

	private final double x;
	private final double y;
	private final double z;
	private final double w;

	public ExtremePoint(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		// w is NaN without a w axis. NaN never equals itself, so test it with Double.isNaN.
		this.w = w;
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
		return String.format("(%s, %s, %s, %s)", x, y, z, w);
	}
}
