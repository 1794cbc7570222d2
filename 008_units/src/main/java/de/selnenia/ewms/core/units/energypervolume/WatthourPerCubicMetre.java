/*
 * Watt-hour-per-cubic-metre unit and the default-domain unit of EnergyPerVolume, whose display
 * text comes from Messages.
 */
package de.selnenia.ewms.core.units.energypervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Watt hour per cubic metre (W*3600/m³)
 */
public class WatthourPerCubicMetre extends MeasuringUnit {

	public static final WatthourPerCubicMetre INSTANCE = new WatthourPerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.WatthourPerCubicMetre_DisplayUnit );
	}
	
	private WatthourPerCubicMetre() {
		super( "watt hour per cubic metre", EnergyPerVolume.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// 3600 joules per watt hour; unlike WatthourPerKilogram, this default unit does override
		// the divisor.
		return 3600*1.0;
	}
	
	
}
