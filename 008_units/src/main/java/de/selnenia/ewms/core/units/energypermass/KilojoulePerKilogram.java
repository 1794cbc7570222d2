/*
 * Kilojoule-per-kilogram unit of EnergyPerMass, with the fixed text "kJ/kg".
 */
package de.selnenia.ewms.core.units.energypermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Kilojoule per kilogram
 */
public class KilojoulePerKilogram extends MeasuringUnit {

	public static final KilojoulePerKilogram INSTANCE = new KilojoulePerKilogram();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, "kJ/kg" );
	}
	
	private KilojoulePerKilogram() {
		super( "kilojoule per kilogram", EnergyPerMass.INSTANCE );
	}
	
	@Override
	public double getFactor() {
		// 3600 J per Wh divided by 1000 J per kJ gives 3.6 kJ in one watt hour.
		return 3.6;
	}
	
	
}
