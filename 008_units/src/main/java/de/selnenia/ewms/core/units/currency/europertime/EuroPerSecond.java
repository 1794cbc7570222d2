/*
 * Defines the euro-per-second unit of the euro-per-time quantity, shown with one decimal. It keeps
 * the inherited factor, and the other time units use multiples of one second as their factors.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerSecond extends MeasuringUnit {
	public static final EuroPerSecond INSTANCE;
	static {
		INSTANCE = new EuroPerSecond();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/sec");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerSecond() {
		super("euro per second", EuroCurrencyPerTime.INSTANCE);
	}

}
