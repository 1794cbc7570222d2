/*
 * Defines the litre unit of StandardVolume with localized display text; it overrides only the
 * factor.
 */
package de.selnenia.ewms.core.units.standardvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Liter extends MeasuringUnit {

	public static final Liter INSTANCE = new Liter();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Liter_DisplayUnit);
	}
	
	private Liter() {
		super("liter", StandardVolume.INSTANCE); //$NON-NLS-1$
	}

	/**
	 * Returns 1000; a cubic metre holds 1000 litres.
	 */
	@Override
	public double getFactor() {
		return 1000d;
	}

}
