/*
 * Defines the cent-per-kilowatt-hour unit of the euro-per-energy quantity. Its display text and a
 * one-decimal value pattern are set when the class loads.
 */
package de.selnenia.ewms.core.units.currency.europerenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class CentPerKilowattHour extends MeasuringUnit {
	public static final CentPerKilowattHour INSTANCE;
	static {
		INSTANCE = new CentPerKilowattHour();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Cent/kWh");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private CentPerKilowattHour() {
		super("euro cent per kilowatt hour", EuroCurrencyPerEnergy.INSTANCE);
	}

	@Override
	public double getFactor() {
		// There are 100 cents in a euro, so this is the euro-per-kilowatt-hour value times 100;
		// that sibling unit keeps the inherited factor.
		return 100d;
	}

}
