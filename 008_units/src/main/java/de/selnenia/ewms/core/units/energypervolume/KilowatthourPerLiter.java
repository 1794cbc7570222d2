package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Kilo watt hour per liter (W*3600*1000/l)
 */
public class KilowatthourPerLiter extends MeasuringUnit {
	
	public static final KilowatthourPerLiter INSTANCE = new KilowatthourPerLiter();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.KilowatthourPerLiter_DisplayUnit );
	}
	
	private KilowatthourPerLiter() {
		super( "kilo watt hour per liter", EnergyPerVolume.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// Joules per cubic metre in one kWh/l: 3600 × 1000 × 1000 = 3.6e9.
		return 3600*1000*1000.0;
	}
	
	
}
