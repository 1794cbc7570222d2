/*
 * Physical quantity "rubel currency per time" that groups the per-second, per-hour and "thousand
 * rubel per year" units, averages values when aggregating, and uses rubel per second as its
 * default unit.
 */
package de.selnenia.ewms.core.units.currency.rubpertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class RubelCurrencyPerTime extends PhysicalUnit {

	/**
	 * Must come before the unit fields: each unit constructor reads INSTANCE, which is set only if
	 * this line has already run.
	 */
	public final static RubelCurrencyPerTime INSTANCE = new RubelCurrencyPerTime();

	public final static RubelPerSecond RUBEL_PER_SECOND = RubelPerSecond.INSTANCE;
	public final static RubelPerHour RUBEL_CENT_PER_HOUR = RubelPerHour.INSTANCE;
	public final static TRubelPerYear T_RUBEL_PER_YEAR = TRubelPerYear.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,
				RUBEL_PER_SECOND);
	}

	private RubelCurrencyPerTime() {
		super("rubel currency per time", "₽/t", Aggregation.Avg);
	}
}
