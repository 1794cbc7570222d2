/*
 * Defines the kilonewton metre, a torque unit shown as "kN·m", tied to Torque.INSTANCE. Its
 * divisor of 1000 means that 4500 N·m corresponds to 4.5 kN·m.
 */
package de.selnenia.ewms.core.units.torque;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilonewtonMetre extends MeasuringUnit {

	public static final KilonewtonMetre INSTANCE = new KilonewtonMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kN\u00b7m");
	}

	private KilonewtonMetre() {
		super("kilonewton metre", Torque.INSTANCE);
	}

	/**
	 * One kilonewton metre is 1000 N·m.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
