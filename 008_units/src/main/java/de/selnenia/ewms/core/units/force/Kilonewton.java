/*
 * Defines the kilonewton, a force unit shown as "kN", created once and tied to Force.INSTANCE. For
 * example, 2500 N corresponds to 2.5 kN.
 */
package de.selnenia.ewms.core.units.force;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilonewton extends MeasuringUnit {

	public static final Kilonewton INSTANCE = new Kilonewton();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kN");
	}

	private Kilonewton() {
		super("kilonewton", Force.INSTANCE);
	}

	/**
	 * One kilonewton is 1000 N.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
