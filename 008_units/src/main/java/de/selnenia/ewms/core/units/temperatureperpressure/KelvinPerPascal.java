/*
 * Defines kelvin per pascal, a temperature-per-pressure unit shown as "K/Pa". It overrides no
 * conversion method, and the other two units scale from it.
 */
package de.selnenia.ewms.core.units.temperatureperpressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KelvinPerPascal extends MeasuringUnit {

	public static final KelvinPerPascal INSTANCE = new KelvinPerPascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "K/Pa");
	}

	private KelvinPerPascal() {
		super("kelvin per pascal", TemperaturePerPressure.INSTANCE);
	}

}
