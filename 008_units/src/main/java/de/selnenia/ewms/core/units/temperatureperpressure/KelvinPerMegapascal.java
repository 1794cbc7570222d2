/*
 * Defines kelvin per megapascal, a temperature-per-pressure unit shown as "K/MPa", tied to
 * TemperaturePerPressure.INSTANCE. Its factor multiplies K/Pa, so 0.000003 K/Pa corresponds to 3
 * K/MPa.
 */
package de.selnenia.ewms.core.units.temperatureperpressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KelvinPerMegapascal extends MeasuringUnit {

	public static final KelvinPerMegapascal INSTANCE = new KelvinPerMegapascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "K/MPa");
	}

	private KelvinPerMegapascal() {
		super("kelvin per megapascal", TemperaturePerPressure.INSTANCE);
	}

	/**
	 * One megapascal is 1000000 Pa, so 0.5 K/bar corresponds to 5 K/MPa.
	 */
	@Override
	public double getFactor() {
		return 1000000;
	}

}
