/*
 * Kilojoule-per-cubic-metre unit of EnergyPerVolume, whose display text comes from Messages.
 */
package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Kilo joule per cubic metre (kJ*1000/m³)
 */
public class KilojoulePerCubicMetre extends MeasuringUnit {

	public static final KilojoulePerCubicMetre INSTANCE = new KilojoulePerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.KilojoulePerCubicMetre_DisplayUnit );
	}
	
	private KilojoulePerCubicMetre() {
		super( "kilo joule per cubic metre", EnergyPerVolume.INSTANCE);
	}
	
	@Override
	public double getDivisor() {
		// One kJ/m³ is 1000 J/m³; multiplying by 1.0 only makes the expression double, since int
		// 1000 would widen on return anyway.
		return 1000*1.0;
	}
	
	
}
