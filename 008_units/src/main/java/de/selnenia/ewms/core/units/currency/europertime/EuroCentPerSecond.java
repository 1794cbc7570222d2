/*
 * Defines the cent-per-second unit of the euro-per-time quantity, which is its default-domain
 * unit, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroCentPerSecond extends MeasuringUnit {
	public static final EuroCentPerSecond INSTANCE;
	static {
		INSTANCE = new EuroCentPerSecond();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Cent/sec");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroCentPerSecond() {
		super("euro cent per second", EuroCurrencyPerTime.INSTANCE);
	}

	@Override
	public double getFactor() {
		// There are 100 cents in a euro, so this is 100 times the euro-per-second value; that
		// sibling unit keeps the inherited factor.
		return 100d;
	}

}
