/*
 * Defines the euro-per-month unit of the euro-per-time quantity, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerMonth extends MeasuringUnit {
	public static final EuroPerMonth INSTANCE;
	static {
		INSTANCE = new EuroPerMonth();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/month");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerMonth() {
		super("euro per month", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// The seconds in 365 days, divided by 12 months, give 2628000, so one month here averages
		// about 30.42 days.
		return 2628000d;
	}

}
