/*
 * Defines the single cubic-metre-per-euro-cent unit of VolumePerEuroCurrency. The currency class
 * registers this unit as its default-domain unit.
 */
package de.selnenia.ewms.core.units.currency.volumepereuro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class M3PerEuroCent extends MeasuringUnit {

	public final static M3PerEuroCent INSTANCE=new M3PerEuroCent();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m\u00b3/Cent");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}
	
	private M3PerEuroCent() {
		super("cubic metre per euro cent",VolumePerEuroCurrency.INSTANCE);
	}

	/**
	 * Returns 100, while M3PerEuro keeps the inherited divisor. How the divisor is applied is
	 * decided in MeasuringUnit.
	 */
	@Override
	public double getDivisor() {
		return 100;
	}
}
