/*
 * Megawatt hour as a singleton energy unit whose display text comes from the localized Messages
 * bundle.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MegawattHour extends MeasuringUnit {

	public static final MegawattHour INSTANCE = new MegawattHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MegawattHour_DisplayUnit);
	}

	public double getDivisor() {
		// 1 MWh = 10^6 W × 3600 s = 3.6 × 10^9 J.
		return 1000D * 1000D * 1000D * 3.6D;
	}

	private MegawattHour() {
		super("megawatt hour", Energy.INSTANCE); //$NON-NLS-1$
	}
}
