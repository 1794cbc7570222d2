/*
 * Ampere as a singleton current unit with no factor or divisor override; ElectricCurrent makes it
 * the default-domain unit.
 */
package de.selnenia.ewms.core.units.electriccurrent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Ampere extends MeasuringUnit {

	public static final Ampere INSTANCE = new Ampere();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "A"); //$NON-NLS-1$
	}

	private Ampere() {
		super("ampere", ElectricCurrent.INSANCE); //$NON-NLS-1$
	}
}
