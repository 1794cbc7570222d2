/*
 * Singleton unit "rubel per hour" of RubelCurrencyPerTime, shown with a localized text and one
 * decimal, with a factor of 3600.
 */
package de.selnenia.ewms.core.units.currency.rubpertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class RubelPerHour extends MeasuringUnit {

	public final static RubelPerHour INSTANCE = new RubelPerHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				Messages.RubelPerHour_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private RubelPerHour() {
		super("rubel per hour", RubelCurrencyPerTime.INSTANCE);
	}

	/**
	 * 3600 equals the number of seconds in an hour, set against the per-second default unit;
	 * RubelPerSecond keeps the inherited factor.
	 */
	@Override
	public double getFactor() {
		return 3600;
	}

}
