/*
 * Singleton unit "rubel per 10³m³" of RubelCurrencyPerVolume, with a localized text, a one-decimal
 * grouped pattern and a factor of 1000.
 */
package de.selnenia.ewms.core.units.currency.rubpervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class RubelPerThousandM3 extends MeasuringUnit {

	public final static RubelPerThousandM3 INSTANCE = new RubelPerThousandM3();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				Messages.RubelPerThousandM3_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private RubelPerThousandM3() {
		super("rubel per 10³m³", RubelCurrencyPerVolume.INSTANCE);
	}

	/**
	 * The factor 1000 matches the "10³" in the unit name; RubelPerM3, the default unit, keeps the
	 * inherited factor.
	 */
	@Override
	public double getFactor() {
		return 1000;
	}

}
