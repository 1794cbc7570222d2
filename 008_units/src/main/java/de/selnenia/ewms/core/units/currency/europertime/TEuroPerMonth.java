/*
 * Defines the thousand-euro-per-month unit of the euro-per-time quantity, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class TEuroPerMonth extends MeasuringUnit{
	public static final TEuroPerMonth INSTANCE;
	static {
		INSTANCE = new TEuroPerMonth();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "T€/month");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private TEuroPerMonth() {
		super("thousand euro per month", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// The euro-per-month factor of 2628000 divided by 1000, because amounts here are counted
		// in thousands of euros.
		return 2628d;
	}

}
