/*
 * Defines million cubic metre for StandardVolume with a localized display text, a one-decimal
 * value format and divisor 1000000.
 */
package de.selnenia.ewms.core.units.standardvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class MillionCubicMetre extends MeasuringUnit {

	public static final MillionCubicMetre INSTANCE = new MillionCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetre_DisplayUnit);
		// In DecimalFormat pattern syntax this groups digits and shows one decimal, for example
		// 1234.56 as 1,234.6.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0"); //$NON-NLS-1$
	}
	
	private MillionCubicMetre() {
		super("million cubic metre", StandardVolume.INSTANCE); //$NON-NLS-1$
	}

	@Override
	public double getDivisor() {
		return 1000000d;
	}

}
