/*
 * Megajoule-per-cubic-metre unit of EnergyPerVolume, whose display text comes from Messages.
 */
package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Mega joule per cubic metre (MJ*1000*1000/m³)
 */
public class MegaJoulePerCubicMetre extends MeasuringUnit {

	public static final MegaJoulePerCubicMetre INSTANCE = new MegaJoulePerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.MegaJoulePerCubicMetre_DisplayUnit );
	}
	
	private MegaJoulePerCubicMetre() {
		super( "mega joule per cubic metre", EnergyPerVolume.INSTANCE);
	}
	
	@Override
	public double getDivisor() {
		// One MJ/m³ is 1,000,000 J/m³, which is 1000 times KilojoulePerCubicMetre's divisor; the
		// value fits in int, and the 1.0 only makes the expression double.
		return 1000000*1.0;
	}
	
	
}
