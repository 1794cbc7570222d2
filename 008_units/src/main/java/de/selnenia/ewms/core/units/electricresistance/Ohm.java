/*
 * Ohm as a singleton resistance unit with no factor or divisor override; ElectricResistance makes
 * it the default-domain unit.
 */
package de.selnenia.ewms.core.units.electricresistance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Ohm extends MeasuringUnit {

	public static final Ohm INSTANCE = new Ohm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u03a9"); //$NON-NLS-1$
	}

	private Ohm() {
		super("ohm", ElectricResistance.INSANCE); //$NON-NLS-1$
	}
}
