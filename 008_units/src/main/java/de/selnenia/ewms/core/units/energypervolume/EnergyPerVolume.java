/*
 * Energy-per-volume PhysicalUnit singleton, aggregated by Avg, which exposes five units as
 * constants and chooses watt hour per cubic metre as the default-domain unit. Every unit here
 * overrides only getDivisor. Each divisor equals the joules per cubic metre in one of that unit,
 * so Wh/m³ gives 3600, while kWh/l gives 3.6e9.
 */
package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Energy density ( per Volume )
 * 
 *  Joule per cubic metre (SI-Unit)
 *  Watt hour per cubic metre (W*3600/m³)
 *  
 */
public class EnergyPerVolume extends PhysicalUnit {

	
	public static final EnergyPerVolume INSTANCE = new EnergyPerVolume();
	
	public static final KilojoulePerCubicMetre				KILOJOULE_PER_CUBIC_METRE			=KilojoulePerCubicMetre.INSTANCE;
	public static final MegaJoulePerCubicMetre				MEGA_JOULE_PER_CUBIC_METRE			=MegaJoulePerCubicMetre.INSTANCE;
	public static final KilowatthourPerCubicMetre			KILOWATTHOUR_PER_CUBIC_METRE		=KilowatthourPerCubicMetre.INSTANCE;
	public static final WatthourPerCubicMetre				WATTHOUR_PER_CUBIC_METRE			=WatthourPerCubicMetre.INSTANCE;
	public static final KilowatthourPerLiter				KILOWATTHOUR_PER_LITER				=KilowatthourPerLiter.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit( UsageDomains.DEFAULT, WATTHOUR_PER_CUBIC_METRE );
	}
	
	private EnergyPerVolume() {
		super( "energy pro volume", "ω", Aggregation.Avg );
	}

	
}
