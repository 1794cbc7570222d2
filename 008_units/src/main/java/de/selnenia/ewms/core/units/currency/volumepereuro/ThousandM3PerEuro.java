/*
 * Defines the single thousand-cubic-metre-per-euro unit of VolumePerEuroCurrency. It shares the
 * value pattern of its sibling units and changes only the display text and the divisor.
 */
package de.selnenia.ewms.core.units.currency.volumepereuro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandM3PerEuro extends MeasuringUnit {

	public final static ThousandM3PerEuro INSTANCE=new ThousandM3PerEuro();
	
	static {
		// The prefix 10³ marks thousands of cubic metres, as in 10³m³/€.
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "10\u00b3m\u00b3/\u20AC");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}
	
	private ThousandM3PerEuro() {
		super("thousand cubic metre per euro",VolumePerEuroCurrency.INSTANCE);
	}

	/**
	 * Returns 1000, the thousand-cubic-metre step.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}
}
