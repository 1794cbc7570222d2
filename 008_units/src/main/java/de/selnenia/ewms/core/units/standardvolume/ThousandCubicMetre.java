/*
 * Defines thousand cubic metre for StandardVolume with a localized display text, a one-decimal
 * value format and divisor 1000, where Liter instead uses a factor of 1000.
 */
package de.selnenia.ewms.core.units.standardvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetre extends MeasuringUnit {

	public static final ThousandCubicMetre INSTANCE = new ThousandCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetre_DisplayUnit);
		// Same one-decimal grouped pattern as MillionCubicMetre.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0"); //$NON-NLS-1$
	}
	
	private ThousandCubicMetre() {
		super("thousand cubic metre", StandardVolume.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getDivisor() {
		return 1000d;
	}

}
