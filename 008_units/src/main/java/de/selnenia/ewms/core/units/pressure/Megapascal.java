/*
 * Provides the single megapascal pressure unit, labelled from the localized Messages bundle.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Megapascal extends MeasuringUnit {

	public static final Megapascal INSTANCE = new Megapascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Megapascal_DisplayUnit);
	}

	private Megapascal() {
		super("megapascal", Pressure.INSTANCE);
	}

	/**
	 * This is the largest divisor among the pressure units, and MegapascalRelative reuses it.
	 */
	@Override
	public double getDivisor() {
		return 1000000;
	}

}
