/*
 * Provides the single standard-atmosphere pressure unit, labelled atm.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Atm extends MeasuringUnit {

	public static final Atm INSTANCE = new Atm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "atm");
	}

	private Atm() {
		super("standard atmosphere", Pressure.INSTANCE);
	}

	/**
	 * The relative pressure units take their addends from this 101325, divided by their own
	 * divisor.
	 */
	@Override
	public double getDivisor() {
		return 101325;
	}

}
