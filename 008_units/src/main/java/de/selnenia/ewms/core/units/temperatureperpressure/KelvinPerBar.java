/*
 * Defines kelvin per bar, a temperature-per-pressure unit shown as "K/bar", tied to
 * TemperaturePerPressure.INSTANCE. Its factor multiplies K/Pa, so 0.00002 K/Pa corresponds to 2
 * K/bar.
 */
package de.selnenia.ewms.core.units.temperatureperpressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KelvinPerBar extends MeasuringUnit {

	public static final KelvinPerBar INSTANCE = new KelvinPerBar();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "K/bar");
	}

	private KelvinPerBar() {
		super("kelvin per bar", TemperaturePerPressure.INSTANCE);
	}

	/**
	 * One bar is 100000 Pa, so 1 K/Pa corresponds to 100000 K/bar.
	 */
	@Override
	public double getFactor() {
		return 100000;
	}

}
