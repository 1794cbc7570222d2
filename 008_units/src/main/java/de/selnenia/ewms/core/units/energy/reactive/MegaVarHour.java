/*
 * Shared megavar-hour unit of ReactiveEnergy, whose display text is taken from Messages.
 */
package de.selnenia.ewms.core.units.energy.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * MegaVarHour
 */
public class MegaVarHour extends MeasuringUnit {

	public static final MegaVarHour INSTANCE = new MegaVarHour();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.MegaVarHour_DisplayUnit );
	}

	private MegaVarHour() {
		super( "megavar hour", ReactiveEnergy.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// Returns 3.6e9; 3600*1000 still fits in int, and the trailing 1000.0 turns the last
		// multiplication into double before it could overflow.
		return 3600 * 1000 * 1000.0;
	}

}
