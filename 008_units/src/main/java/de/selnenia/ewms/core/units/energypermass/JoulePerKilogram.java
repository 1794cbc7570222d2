/*
 * Joule-per-kilogram unit of EnergyPerMass, with the fixed text "J/kg".
 */
package de.selnenia.ewms.core.units.energypermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Joule per kilogram (SI-Unit)
 */
public class JoulePerKilogram extends MeasuringUnit {

	public static final JoulePerKilogram INSTANCE = new JoulePerKilogram();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, "J/kg" );
	}
	
	private JoulePerKilogram() {
		super( "joule per kilogram", EnergyPerMass.INSTANCE );
	}
	
	@Override
	public double getFactor() {
		// 3600 is the number of joules in one watt hour, the default unit of EnergyPerMass;
		// KilojoulePerKilogram's 3.6 is this value divided by 1000.
		return 3600;
	}
	
	
}
