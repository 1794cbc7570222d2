/*
 * Base var-hour unit of ReactiveEnergy, whose display text comes from Messages.
 */
package de.selnenia.ewms.core.units.energy.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * VarHour
 */
public class VarHour extends MeasuringUnit {

	public static final VarHour INSTANCE = new VarHour();
	
	static {
		INSTANCE.putDisplayUnitText( DisplayUnitFormat.SIMPLE, Messages.VarHour_DisplayUnit );
	}
	
	private VarHour() {
		super( "var hour", ReactiveEnergy.INSTANCE );
	}
	
	@Override
	public double getDivisor() {
		// The seconds in one hour; the kilo, mega and giga units scale this value by powers of
		// 1000.
		return 3600.0;
	}
	
	
}
