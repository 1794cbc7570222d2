/*
 * Defines the degree Celsius, a temperature unit shown as "°C", tied to Temperature.INSTANCE. It
 * overrides only the addend, so 300 K corresponds to 300 − 273.15 = 26.85 °C.
 */
package de.selnenia.ewms.core.units.temperature;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class DegreeCelsius extends MeasuringUnit {

	public static final DegreeCelsius INSTANCE = new DegreeCelsius();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u00b0C");
	}

	private DegreeCelsius() {
		super("degree celsius", Temperature.INSTANCE);
	}

	/**
	 * Celsius is kelvin shifted by 273.15, so 273.15 K corresponds to 0 °C.
	 */
	@Override
	public double getAddend() {
		return -273.15;
	}

}
