/*
 * Provides the single watt-per-kilogram unit of power per mass; it overrides no divisor, unlike
 * KilowattPerKilogram with 1000.
 */
package de.selnenia.ewms.core.units.powerpermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class WattPerKilogram extends MeasuringUnit{
	public static final WattPerKilogram INSTANCE = new WattPerKilogram();
	static{
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "W/kg");
	}

	private WattPerKilogram() {
		super("watt per kilogram", PowerPerMass.INSTANCE);
	}
}
