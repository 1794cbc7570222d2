/*
 * Provides the single relative kilopascal pressure unit, with Kilopascal's divisor plus a negative
 * addend.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilopascalRelative extends MeasuringUnit {

	public static final KilopascalRelative INSTANCE = new KilopascalRelative();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KilopascalRelative_DisplayUnit);
	}

	private KilopascalRelative() {
		super("kilopascal_rel", Pressure.INSTANCE);
	}

	@Override
	public double getDivisor() {
		return 1000;
	}

	/**
	 * 101325 / 1000 = 101.325, which is one standard atmosphere in this unit's scale.
	 */
	@Override
	public double getAddend() {
		return -101.325;
	}

}
