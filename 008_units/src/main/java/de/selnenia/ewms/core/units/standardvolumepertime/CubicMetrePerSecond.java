/*
 * Defines cubic metre per second for StandardVolumePerTime with localized display text. It is the
 * one unit of that quantity that overrides neither factor nor divisor.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetrePerSecond extends MeasuringUnit {

	public static final CubicMetrePerSecond INSTANCE = new CubicMetrePerSecond();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetrePerSecond_DisplayUnit);
	}
	
	private CubicMetrePerSecond() {
		super("cubic metre per second", StandardVolumePerTime.INSTANCE); //$NON-NLS-1$
	}

}
