package de.selnenia.ewms.core.units.angle;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Factor 180/π ≈ 57.2958, so π/2 rad corresponds to 90° and 1 rad to about 57.3°.
 */
public class Degree extends MeasuringUnit {

	public static final Degree INSTANCE = new Degree();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u00b0");
	}

	private Degree() {
		super("degree", Angle.INSTANCE);
	}

	/**
	 * One radian is 180/π degrees, so π rad corresponds to 180°.
	 */
	@Override
	public double getFactor() {
		return 180d / Math.PI;
	}

}
