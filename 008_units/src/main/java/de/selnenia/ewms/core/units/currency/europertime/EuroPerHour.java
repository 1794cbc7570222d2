/*
 * Defines the euro-per-hour unit of the euro-per-time quantity, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerHour extends MeasuringUnit {

	public static final EuroPerHour INSTANCE;
	static {
		INSTANCE = new EuroPerHour();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/h");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerHour() {
		super("euro per hour", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// An hour has 3600 seconds, so 0.5 euro per second equals 1800 euros per hour.
		return 3600d;
	}

}
