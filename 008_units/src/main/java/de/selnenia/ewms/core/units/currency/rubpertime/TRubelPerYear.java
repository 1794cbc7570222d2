/*
 * Singleton unit "thousand rubel per year" of RubelCurrencyPerTime, shown with a localized text
 * and one decimal, with a factor of 31536.
 */
package de.selnenia.ewms.core.units.currency.rubpertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class TRubelPerYear extends MeasuringUnit {

	public final static TRubelPerYear INSTANCE = new TRubelPerYear();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				Messages.TRubelPerYear_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private TRubelPerYear() {
		super("thousand rubel per year", RubelCurrencyPerTime.INSTANCE);
	}

	/**
	 * This is the largest factor among the rubel-per-time units, compared with 3600 for
	 * RubelPerHour and the inherited factor for RubelPerSecond.
	 */
	@Override
	public double getFactor() {
		return 31536;
	}

}
