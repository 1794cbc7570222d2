/*
 * Shared kilovar-hour unit of ReactiveEnergy, whose simple display text is read from the NLS
 * bundle in Messages.
 */
package de.selnenia.ewms.core.units.energy.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * KiloVarHour
 */
public class KiloVarHour extends MeasuringUnit {

	public static final KiloVarHour INSTANCE = new KiloVarHour();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.KiloVarHour_DisplayUnit );
	}
	
	private KiloVarHour() {
		super( "kilovar hour", ReactiveEnergy.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// Returns 3.6e6, which is 1000 times VarHour's divisor.
		return 3600 * 1000.0;
	}


}
