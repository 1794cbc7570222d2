/*
 * Defines the euro-per-kilowatt-hour unit of the euro-per-energy quantity. It sets only a display
 * text and keeps the inherited factor and value formats.
 */
package de.selnenia.ewms.core.units.currency.europerenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class EuroPerKilowattHour extends MeasuringUnit {
	public static final EuroPerKilowattHour INSTANCE;
	static {
		INSTANCE = new EuroPerKilowattHour();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/kWh");
	}

	private EuroPerKilowattHour() {
		super("euro per kilowatt hour", EuroCurrencyPerEnergy.INSTANCE);
	}
}
