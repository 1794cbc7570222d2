/*
 * Kilowatt hour as a singleton energy unit whose display text comes from the localized Messages
 * bundle.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilowattHour extends MeasuringUnit {

	public static final KilowattHour INSTANCE = new KilowattHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KilowattHour_DisplayUnit);
	}

	/**
	 * 1 kWh = 1000 W × 3600 s = 3,600,000 J, written as 1000 × 1000 × 3.6.
	 */
	public double getDivisor() {
		return 1000D * 1000D * 3.6D;
	}

	private KilowattHour() {
		super("kilowatt hour", Energy.INSTANCE); //$NON-NLS-1$
	}
}
