/*
 * Singleton unit "rubel per second", which RubelCurrencyPerTime registers as its default unit,
 * with a localized text, a one-decimal grouped pattern and no factor override.
 */
package de.selnenia.ewms.core.units.currency.rubpertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class RubelPerSecond extends MeasuringUnit {

	public final static RubelPerSecond INSTANCE = new RubelPerSecond();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				Messages.RubelPerSecond_DisplayUnit);
		// Same pattern as the other rate units; read as a DecimalFormat pattern, 1234.56 formats
		// as 1,234.6.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private RubelPerSecond() {
		super("rubel per second", RubelCurrencyPerTime.INSTANCE);
	}

}
