/*
 * Microampere as a singleton electric-current unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electriccurrent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Microampere extends MeasuringUnit {

	public static final Microampere INSTANCE = new Microampere();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u03bcA"); //$NON-NLS-1$
	}

	/**
	 * One ampere is 1,000,000 µA; smaller units override the factor, larger ones the divisor.
	 */
	public double getFactor() {
		return 1000000;
	}

	private Microampere() {
		super("microampere", ElectricCurrent.INSANCE); //$NON-NLS-1$
	}
}
