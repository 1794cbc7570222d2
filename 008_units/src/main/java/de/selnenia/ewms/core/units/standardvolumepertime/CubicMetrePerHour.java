/*
 * Defines cubic metre per hour for StandardVolumePerTime with localized display text and a
 * whole-number grouped value format.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class CubicMetrePerHour extends MeasuringUnit {

	public static final CubicMetrePerHour INSTANCE = new CubicMetrePerHour();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetrePerHour_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0"); //$NON-NLS-1$
	}
	
	private CubicMetrePerHour() {
		super("cubic metre per hour", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

	/**
	 * There are 3600 seconds per hour, so one cubic metre per second is 3600 cubic metres per
	 * hour.
	 */
	@Override
	public double getFactor() {
		return 3600d;
	}

}
