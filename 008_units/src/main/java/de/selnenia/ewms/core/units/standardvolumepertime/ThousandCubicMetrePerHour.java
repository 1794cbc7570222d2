/*
 * Defines thousand cubic metre per hour, the default-domain unit of StandardVolumePerTime, with
 * localized display text and a one-decimal grouped value format.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetrePerHour extends MeasuringUnit {

	public static final ThousandCubicMetrePerHour INSTANCE = new ThousandCubicMetrePerHour();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetrePerHour_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0"); //$NON-NLS-1$
	}
	
	private ThousandCubicMetrePerHour() {
		super("thousand cubic metre per hour", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getFactor() {
		// 3600 seconds an hour divided by 1000 gives 3.6; MillionCubicMetrePerHour uses the same
		// factor with divisor 1000.
		return 3600d/1000d;
	}
}
