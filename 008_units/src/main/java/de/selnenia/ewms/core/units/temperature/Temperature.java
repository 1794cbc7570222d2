/*
 * Defines temperature as a physical unit with symbol T and the Avg aggregation. It offers kelvin,
 * Celsius and Fahrenheit as constants.
 */
package de.selnenia.ewms.core.units.temperature;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Temperature extends PhysicalUnit {

	public static final Temperature INSTANCE = new Temperature();

	public static final Kelvin KELVIN = Kelvin.INSTANCE;
	public static final DegreeCelsius DEGREE_CELSIUS = DegreeCelsius.INSTANCE;
	public static final DegreeFahrenheit DEGREE_FAHRENHEIT = DegreeFahrenheit.INSTANCE;

	static {
		// Celsius becomes the default unit even though kelvin is the unit the others convert from,
		// so values show in °C by default.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, DEGREE_CELSIUS);
	}

	private Temperature() {
		super("temperature", "T", Aggregation.Avg);
	}

}
