/*
 * Provides the single hectopascal pressure unit, with a fixed hPa label rather than a localized
 * one.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Hectopascal extends MeasuringUnit {

	public static final Hectopascal INSTANCE = new Hectopascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "hPa");
	}

	private Hectopascal() {
		super("hectopascal", Pressure.INSTANCE);
	}

	/**
	 * The divisor is 100, against Kilopascal's 1000 and Megapascal's 1000000.
	 */
	@Override
	public double getDivisor() {
		return 100;
	}

}
