/*
 * Kilowatt-hour-per-cubic-metre unit of EnergyPerVolume, whose display text comes from Messages.
 */
package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Kilo watt hour per cubic metre (W*3600*1000/m³)
 */
public class KilowatthourPerCubicMetre extends MeasuringUnit {
	
	public static final KilowatthourPerCubicMetre INSTANCE = new KilowatthourPerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.KilowatthourPerCubicMetre_DisplayUnit );
	}
	
	private KilowatthourPerCubicMetre() {
		super( "kilo watt hour per cubic metre", EnergyPerVolume.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// 3600 J per Wh times 1000 Wh per kWh gives 3.6e6 J/m³, which is 1000 times the divisor of
		// the default unit WatthourPerCubicMetre.
		return 3600*1000*1.0;
	}
	
	
}
