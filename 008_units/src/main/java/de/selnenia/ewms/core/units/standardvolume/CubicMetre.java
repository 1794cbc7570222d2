/*
 * Defines cubic metre, the default-domain unit of StandardVolume, with a localized display text
 * from Messages and no factor or divisor override.
 */
package de.selnenia.ewms.core.units.standardvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetre extends MeasuringUnit {

	public static final CubicMetre INSTANCE = new CubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetre_DisplayUnit);
	}
	
	private CubicMetre() {
		super("cubic metre", StandardVolume.INSTANCE); //$NON-NLS-1$
	}

}
