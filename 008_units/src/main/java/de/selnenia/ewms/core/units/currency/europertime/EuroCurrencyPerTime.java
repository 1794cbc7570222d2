/*
 * Defines the euro-per-time quantity as a singleton and exposes its seven units as constants, with
 * cent per second as the default-domain unit. The hour, day, month and year factors of those units
 * all count seconds, consistent with scaling from euro per second.
 */
package de.selnenia.ewms.core.units.currency.europertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class EuroCurrencyPerTime extends PhysicalUnit {

	public static final EuroCurrencyPerTime INSTANCE;
	public static final EuroCentPerSecond EURO_CENT_PER_SECOND;
	public static final EuroPerSecond EURO_PER_SECOND;
	public static final EuroPerHour EURO_PER_HOUR;
	public static final EuroPerDay EURO_PER_DAY;
	public static final EuroPerMonth EURO_PER_MONTH;
	public static final TEuroPerMonth T_EURO_PER_MONTH;
	public static final TEuroPerYear T_EURO_PER_YEAR;
	static {
		// Assigned first, because every unit constructor reads this INSTANCE while the constants
		// below load the unit classes.
		INSTANCE = new EuroCurrencyPerTime();
		EURO_CENT_PER_SECOND = EuroCentPerSecond.INSTANCE;
		EURO_PER_SECOND = EuroPerSecond.INSTANCE;
		EURO_PER_HOUR = EuroPerHour.INSTANCE;
		EURO_PER_DAY = EuroPerDay.INSTANCE;
		EURO_PER_MONTH = EuroPerMonth.INSTANCE;
		T_EURO_PER_MONTH = TEuroPerMonth.INSTANCE;
		T_EURO_PER_YEAR = TEuroPerYear.INSTANCE;
		
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, EURO_CENT_PER_SECOND );
	}
	private EuroCurrencyPerTime() {
		super("euro currency per time", "€/t", Aggregation.Avg);
	}

}
