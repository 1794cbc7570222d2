/*
 * Defines the kilometre, a length unit shown as "km", created once and tied to Length.INSTANCE.
 * Its divisor of 1000 means that 2500 m corresponds to 2.5 km.
 */
package de.selnenia.ewms.core.units.length;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilometre extends MeasuringUnit {

	public static final Kilometre INSTANCE = new Kilometre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "km");
	}

	private Kilometre() {
		super("kilometre", Length.INSTANCE);
	}

	/**
	 * One kilometre is 1000 m.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
