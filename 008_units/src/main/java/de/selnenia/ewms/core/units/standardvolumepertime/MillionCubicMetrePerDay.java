/*
 * Defines million cubic metre per day for StandardVolumePerTime with localized display text. It
 * combines the day factor of ThousandCubicMetrePerDay with an extra divisor of 1000.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MillionCubicMetrePerDay extends MeasuringUnit {

	public static final MillionCubicMetrePerDay INSTANCE = new MillionCubicMetrePerDay();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetrePerDay_DisplayUnit);
	}
	
	private MillionCubicMetrePerDay() {
		super("million cubic metre per day", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getFactor() {
		// 86400 seconds a day over 1000 gives 86.4.
		return 24d*3600d/1000d;
	}

	@Override
	public double getDivisor() {
		return 1000d;
	}

}
