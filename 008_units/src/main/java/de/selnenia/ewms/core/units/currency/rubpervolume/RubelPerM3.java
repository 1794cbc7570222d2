/*
 * Singleton unit "rubel per m³" of RubelCurrencyPerVolume and its default-domain unit, with a
 * localized text, one decimal and no factor override.
 */
package de.selnenia.ewms.core.units.currency.rubpervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class RubelPerM3 extends MeasuringUnit {

	public final static RubelPerM3 INSTANCE = new RubelPerM3();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				Messages.RubelPerM3_DisplayUnit);		
		// Matches the pattern of RubelPerThousandM3, so both volume units display at the same
		// precision.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private RubelPerM3() {
		super("rubel per m³", RubelCurrencyPerVolume.INSTANCE);
	}

}
