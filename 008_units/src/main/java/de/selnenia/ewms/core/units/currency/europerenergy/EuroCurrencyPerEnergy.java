/*
 * Defines the euro-per-energy quantity as a singleton and exposes its three units as constants.
 * Cent per kilowatt hour is made the unit for the default usage domain.
 */
package de.selnenia.ewms.core.units.currency.europerenergy;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class EuroCurrencyPerEnergy extends PhysicalUnit {

	public static final EuroCurrencyPerEnergy INSTANCE;
	public static final CentPerKilowattHour CENT_PER_KILOWATT_HOUR;
	public static final EuroPerKilowattHour EURO_PER_KILOWATT_HOUR;
	public static final EuroPerMegawattHour EURO_PER_MEGAWATT_HOUR;
	static {
		// Created before any unit constant is read, because each unit constructor passes this
		// INSTANCE to its superclass and would otherwise receive null.
		INSTANCE = new EuroCurrencyPerEnergy();
		CENT_PER_KILOWATT_HOUR = CentPerKilowattHour.INSTANCE;
		EURO_PER_KILOWATT_HOUR = EuroPerKilowattHour.INSTANCE;
		EURO_PER_MEGAWATT_HOUR = EuroPerMegawattHour.INSTANCE;
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, CENT_PER_KILOWATT_HOUR );
	}
	private EuroCurrencyPerEnergy() {
		super("euro currency per energy", "€/E", Aggregation.Avg);
	}

}
