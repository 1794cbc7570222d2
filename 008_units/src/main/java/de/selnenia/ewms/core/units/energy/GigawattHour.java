/*
 * Gigawatt hour as a singleton energy unit with its simple display text.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GigawattHour extends MeasuringUnit {

	public static final GigawattHour INSTANCE = new GigawattHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "GWh"); //$NON-NLS-1$
	}

	/**
	 * 1 GWh = 10^9 W × 3600 s = 3.6 × 10^12 J, written as four factors of 1000 times 3.6.
	 */
	public double getDivisor() {
		return 1000D * 1000D * 1000D * 1000D * 3.6D;
	}

	private GigawattHour() {
		super("gigawatt hour", Energy.INSTANCE); //$NON-NLS-1$
	}
}
