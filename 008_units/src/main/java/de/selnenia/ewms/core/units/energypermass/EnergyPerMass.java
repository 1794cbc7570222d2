/*
 * Energy-per-mass PhysicalUnit singleton, aggregated by Avg, which groups four units and sets watt
 * hour per kilogram as the default-domain unit. That default unit overrides neither getFactor nor
 * getDivisor, so it keeps MeasuringUnit's own values. The joule units scale against it through
 * getFactor, and kWh/kg scales through getDivisor.
 */
package de.selnenia.ewms.core.units.energypermass;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Energy per mass
 * 
 * Joule per kilogram (SI-Unit)
 * Watt hour per kilogram (W*3600 / kg)
 * 
 */
public class EnergyPerMass extends PhysicalUnit {

	public static final EnergyPerMass INSTANCE = new EnergyPerMass();
	
	public static final JoulePerKilogram				JOULE_PER_KILOGRAM				=JoulePerKilogram.INSTANCE;
	public static final KilojoulePerKilogram			KILOJOULE_PER_KILOGRAM			=KilojoulePerKilogram.INSTANCE;
	public static final WatthourPerKilogram				WATTHOUR_PER_KILOGRAM			=WatthourPerKilogram.INSTANCE;
	public static final KilowatthourPerKilogram			KILOWATTHOUR_PER_KILOGRAM		=KilowatthourPerKilogram.INSTANCE;
	
	
	static {
		INSTANCE.setDomainMeasurementUnit( UsageDomains.DEFAULT, WATTHOUR_PER_KILOGRAM );
	}
	
	private EnergyPerMass() {
		super( "energy per mass", "h", Aggregation.Avg );
	}

	
}
