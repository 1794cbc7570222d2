/*
 * Physical quantity "rubel currency per volume" that groups the per-m³ and per-thousand-m³ units,
 * averages values when aggregating, and uses rubel per m³ as its default unit.
 */
package de.selnenia.ewms.core.units.currency.rubpervolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class RubelCurrencyPerVolume extends PhysicalUnit {

	/**
	 * Kept ahead of the unit fields so the unit constructors, which read INSTANCE, see it set when
	 * this class initializes first.
	 */
	public final static RubelCurrencyPerVolume INSTANCE = new RubelCurrencyPerVolume();

	public final static RubelPerM3 RUBEL_PER_M3 = RubelPerM3.INSTANCE;
	public final static RubelPerThousandM3 RUBEL_PER_THOUSAND_M3 = RubelPerThousandM3.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, RUBEL_PER_M3);
	}

	private RubelCurrencyPerVolume() {
		super("rubel currency per volume", "₽/V", Aggregation.Avg);
	}
}
