/*
 * Watt hour as a singleton energy unit with its simple display text.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class WattHour extends MeasuringUnit {

	public static final WattHour INSTANCE = new WattHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Wh"); //$NON-NLS-1$
	}

	/**
	 * 1 Wh = 1 W × 3600 s = 3600 J.
	 */
	public double getDivisor() {
		return 3600D;
	}

	private WattHour() {
		super("watt hour", Energy.INSTANCE); //$NON-NLS-1$
	}
}
