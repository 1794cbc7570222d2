/*
 * Defines the single thousand-cubic-metre-per-euro-cent unit of VolumePerEuroCurrency, with the
 * same value pattern as its siblings.
 */
package de.selnenia.ewms.core.units.currency.volumepereuro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandM3PerEuroCent extends MeasuringUnit {

	public final static ThousandM3PerEuroCent INSTANCE=new ThousandM3PerEuroCent();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "10\u00b3m\u00b3/Cent");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}
	
	private ThousandM3PerEuroCent() {
		super("thousand cubic metre per euro cent",VolumePerEuroCurrency.INSTANCE);
	}

	/**
	 * 100000 is the 1000 of the thousand-cubic-metre step times the 100 of the cent step. This is
	 * 1000 times the divisor of M3PerEuroCent.
	 */
	@Override
	public double getDivisor() {
		return 100000;
	}
}
