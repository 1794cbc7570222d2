/*
 * Physical quantity "rubel currency per energy" whose sole declared unit, RubelPerKilowattHour, is
 * also its default unit; values are averaged rather than summed when aggregated.
 */
package de.selnenia.ewms.core.units.currency.rubperenergy;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class RubelCurrencyPerEnergy extends PhysicalUnit {

	/**
	 * Declared before RUBEL_PER_KILOWATT_HOUR so that unit's constructor finds INSTANCE set when
	 * this class initializes first.
	 */
	public final static RubelCurrencyPerEnergy INSTANCE = new RubelCurrencyPerEnergy();

	public final static RubelPerKilowattHour RUBEL_PER_KILOWATT_HOUR = RubelPerKilowattHour.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, RUBEL_PER_KILOWATT_HOUR);
	}

	private RubelCurrencyPerEnergy() {
		super("rubel currency per energy", "₽/E", Aggregation.Avg);
	}
}
