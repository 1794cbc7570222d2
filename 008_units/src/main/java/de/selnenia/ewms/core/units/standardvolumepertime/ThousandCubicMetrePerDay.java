/*
 * Defines thousand cubic metre per day for StandardVolumePerTime with localized display text and a
 * whole-number grouped value format.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetrePerDay extends MeasuringUnit {

	public static final ThousandCubicMetrePerDay INSTANCE = new ThousandCubicMetrePerDay();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetrePerDay_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0"); //$NON-NLS-1$
	}
	
	private ThousandCubicMetrePerDay() {
		super("thousand cubic metre per day", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getFactor() {
		// 86400 seconds a day divided by 1000 gives 86.4, the same factor MillionCubicMetrePerDay
		// pairs with divisor 1000.
		return 24d*3600d/1000d;
	}
}
