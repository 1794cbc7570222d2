/*
 * Kiloampere as a singleton electric-current unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electriccurrent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kiloampere extends MeasuringUnit {

	public static final Kiloampere INSTANCE = new Kiloampere();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kA"); //$NON-NLS-1$
	}

	/**
	 * Larger units override the divisor instead of the factor: 1 kA = 1000 A.
	 */
	public double getDivisor() {
		return 1000;
	}

	private Kiloampere() {
		super("kiloampere", ElectricCurrent.INSANCE); //$NON-NLS-1$
	}
}
