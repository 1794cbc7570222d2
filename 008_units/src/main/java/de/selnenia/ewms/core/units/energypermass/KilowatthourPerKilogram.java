/*
 * Kilowatt-hour-per-kilogram unit of EnergyPerMass, with the fixed text "kWh/kg".
 */
package de.selnenia.ewms.core.units.energypermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * kiloWatt hour per kilogram (W*3600*1000 / kg)
 */
public class KilowatthourPerKilogram extends MeasuringUnit {
	
	public static final KilowatthourPerKilogram INSTANCE = new KilowatthourPerKilogram();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, "kWh/kg" );
	}
	
	private KilowatthourPerKilogram() {
		super( "kilo watt hour per kilogram", EnergyPerMass.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// 1000 watt hours make one kilowatt hour; no 3600 appears here, which matches
		// WatthourPerKilogram overriding no divisor.
		return 1000*1.0;
	}
	
	
}
