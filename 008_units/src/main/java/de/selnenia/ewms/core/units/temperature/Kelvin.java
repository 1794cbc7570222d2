/*
 * Defines the kelvin, a temperature unit shown as "K". It overrides no conversion method, while
 * Celsius and Fahrenheit shift or scale from it.
 */
package de.selnenia.ewms.core.units.temperature;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kelvin extends MeasuringUnit {

	public static final Kelvin INSTANCE = new Kelvin();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "K");
	}

	private Kelvin() {
		super("kelvin", Temperature.INSTANCE);
	}

}
