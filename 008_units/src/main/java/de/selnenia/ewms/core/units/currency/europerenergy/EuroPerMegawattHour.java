/*
 * Defines the euro-per-megawatt-hour unit of the euro-per-energy quantity, shown with two
 * decimals.
 */
package de.selnenia.ewms.core.units.currency.europerenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerMegawattHour extends MeasuringUnit {
	public static final EuroPerMegawattHour INSTANCE;
	static {
		INSTANCE = new EuroPerMegawattHour();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/MWh");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.00");
	}

	private EuroPerMegawattHour() {
		super("euro per megawatt hour", EuroCurrencyPerEnergy.INSTANCE);
	}

	@Override
	public double getFactor() {
		// A megawatt hour is 1000 kilowatt hours, so 0.25 euro per kWh is 250 euros per MWh.
		return 1000d;
	}
}
