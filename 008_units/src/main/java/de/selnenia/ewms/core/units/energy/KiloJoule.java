/*
 * Kilojoule as a singleton energy unit with its simple display text.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KiloJoule extends MeasuringUnit {

	public static final KiloJoule INSTANCE = new KiloJoule();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kJ"); //$NON-NLS-1$
	}

	/**
	 * Divisor against the joule, which overrides neither: 1 kJ = 1000 J.
	 */
	public double getDivisor() {
		return 1000;
	}

	private KiloJoule() {
		super("kilojoule", Energy.INSTANCE); //$NON-NLS-1$
	}
}
