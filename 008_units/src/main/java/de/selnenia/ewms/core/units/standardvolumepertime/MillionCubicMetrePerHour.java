/*
 * Defines million cubic metre per hour for StandardVolumePerTime with localized display text. It
 * reuses ThousandCubicMetrePerHour's factor of 3.6 and adds divisor 1000.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MillionCubicMetrePerHour extends MeasuringUnit {

	public static final MillionCubicMetrePerHour INSTANCE = new MillionCubicMetrePerHour();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetrePerHour_DisplayUnit);
	}
	
	private MillionCubicMetrePerHour() {
		super("million cubic metre per hour", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getFactor() {
		// 3600 seconds an hour over 1000 gives 3.6.
		return 3600d/1000d;
	}

	@Override
	public double getDivisor() {
		return 1000d;
	}
}
