/*
 * Defines the thousand-euro-per-year unit of the euro-per-time quantity, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class TEuroPerYear extends MeasuringUnit{
	public static final TEuroPerYear INSTANCE;
	static {
		INSTANCE = new TEuroPerYear();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "T€/year");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private TEuroPerYear() {
		super("thousand euro per year", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// A 365-day year has 31536000 seconds, and dividing by 1000 for thousands of euros gives
		// 31536.
		return 31536d;
	}

}
