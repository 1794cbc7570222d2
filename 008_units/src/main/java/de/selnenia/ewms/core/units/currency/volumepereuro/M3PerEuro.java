/*
 * Defines the single cubic-metre-per-euro unit of VolumePerEuroCurrency. Once the instance exists,
 * the static block gives it a display text and a value pattern.
 */
package de.selnenia.ewms.core.units.currency.volumepereuro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class M3PerEuro extends MeasuringUnit {

	public final static M3PerEuro INSTANCE=new M3PerEuro();
	
	static {
		// The escapes give m³/€. Superscript three and the euro sign are kept as Unicode escapes,
		// so the source encoding does not matter.
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m\u00b3/\u20AC");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}
	
	private M3PerEuro() {
		super("cubic metre euro euro",VolumePerEuroCurrency.INSTANCE);
	}
}
