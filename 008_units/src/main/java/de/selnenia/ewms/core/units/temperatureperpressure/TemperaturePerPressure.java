/*
 * Defines temperature per pressure as a physical unit with symbol "T/p" and the Avg aggregation.
 * It offers K/Pa, K/bar and K/MPa as constants.
 */
package de.selnenia.ewms.core.units.temperatureperpressure;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class TemperaturePerPressure extends PhysicalUnit {

	public static final TemperaturePerPressure INSTANCE = new TemperaturePerPressure();

	public static final KelvinPerPascal KELVIN_PER_PASCAL = KelvinPerPascal.INSTANCE;
	public static final KelvinPerBar KELVIN_PER_BAR = KelvinPerBar.INSTANCE;
	public static final KelvinPerMegapascal KELVIN_PER_MEGAPASCAL = KelvinPerMegapascal.INSTANCE;

	static {
		// K/bar is the default unit rather than K/Pa, the unit the others scale from, so a default
		// value of 0.00002 K/Pa shows as 2 K/bar.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KELVIN_PER_BAR);
	}

	private TemperaturePerPressure() {
		super("temperature per pressure", "T/p", Aggregation.Avg);
	}

}
