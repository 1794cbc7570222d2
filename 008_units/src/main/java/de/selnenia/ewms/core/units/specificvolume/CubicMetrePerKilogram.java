/*
 * Defines the only measuring unit of SpecificVolume as a singleton whose simple display text is
 * registered in the static block once INSTANCE exists.
 */
package de.selnenia.ewms.core.units.specificvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetrePerKilogram extends MeasuringUnit {

	public static final CubicMetrePerKilogram INSTANCE = new CubicMetrePerKilogram();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				"m\u00b3/kg"); //$NON-NLS-1$
	}
	
	private CubicMetrePerKilogram() {
		super("cubic metre per kilogram", SpecificVolume.INSTANCE); //$NON-NLS-1$
	}
	
}
