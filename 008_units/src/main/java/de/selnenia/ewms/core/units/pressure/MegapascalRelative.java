/*
 * Provides the single relative megapascal pressure unit, with Megapascal's divisor plus a negative
 * addend.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MegapascalRelative extends MeasuringUnit {

	public static final MegapascalRelative INSTANCE = new MegapascalRelative();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MegapascalRelative_DisplayUnit);
	}

	private MegapascalRelative() {
		super("megapascal_rel", Pressure.INSTANCE);
	}

	@Override
	public double getDivisor() {
		return 1000000;
	}

	/**
	 * 101325 / 1000000 = 0.101325, which is one standard atmosphere in megapascal terms.
	 */
	@Override
	public double getAddend() {
		return -0.101325;
	}

}
