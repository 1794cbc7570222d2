/*
 * Watt-hour-per-kilogram unit, shown as "Wh/kg", and the default-domain unit of EnergyPerMass; it
 * overrides neither getFactor nor getDivisor, which leaves both to MeasuringUnit.
 */
package de.selnenia.ewms.core.units.energypermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Watt hour per kilogram (W*3600 / kg)
 */
public class WatthourPerKilogram extends MeasuringUnit {

	public static final WatthourPerKilogram INSTANCE = new WatthourPerKilogram();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, "Wh/kg" );
	}
	
	private WatthourPerKilogram() {
		super( "watt hour per kilogram", EnergyPerMass.INSTANCE );
	}
	
	
}
