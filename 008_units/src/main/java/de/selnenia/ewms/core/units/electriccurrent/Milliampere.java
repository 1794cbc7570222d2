/*
 * Milliampere as a singleton electric-current unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electriccurrent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Milliampere extends MeasuringUnit {

	public static final Milliampere INSTANCE = new Milliampere();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mA"); //$NON-NLS-1$
	}

	/**
	 * One ampere is 1000 mA; as with microampere, a factor rather than a divisor is used.
	 */
	public double getFactor() {
		return 1000;
	}

	private Milliampere() {
		super("milliampere", ElectricCurrent.INSANCE); //$NON-NLS-1$
	}
}
