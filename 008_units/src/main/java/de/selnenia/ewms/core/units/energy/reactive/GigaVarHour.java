/*
 * Shared gigavar-hour unit of ReactiveEnergy, with the fixed display text "GVArh".
 */
package de.selnenia.ewms.core.units.energy.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * GigaVarHour ("GVArh")
 */
public class GigaVarHour extends MeasuringUnit {
	
	public static final GigaVarHour INSTANCE = new GigaVarHour();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, "GVArh" );
	}
	
	private GigaVarHour() {
		super( "gigavar hour", ReactiveEnergy.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// Returns 3.6e12, which is 10^9 times VarHour's 3600; the leading 3600.0 keeps the whole
		// product in double, because in int arithmetic it would overflow.
		return 3600.0 * 1000 * 1000 * 1000;
	}
	
	
}
