/*
 * Defines the euro-per-day unit of the euro-per-time quantity, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerDay extends MeasuringUnit {
	public static final EuroPerDay INSTANCE;
	static {
		INSTANCE = new EuroPerDay();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/day");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerDay() {
		super("euro per day", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// A day has 86400 seconds, so one euro per second equals 86400 euros per day.
		return 86400d;
	}

}
