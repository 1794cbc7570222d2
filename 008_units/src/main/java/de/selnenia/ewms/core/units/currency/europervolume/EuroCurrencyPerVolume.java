/*
 * Defines the euro-per-volume quantity as a singleton and exposes its four units as constants.
 * Cent per cubic metre is made the unit for the default usage domain.
 */
package de.selnenia.ewms.core.units.currency.europervolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class EuroCurrencyPerVolume extends PhysicalUnit {

	public static final EuroCurrencyPerVolume INSTANCE;
	public static final EuroCentPerM3 EURO_CENT_PER_M3;
	public static final EuroCentPerThousandM3 EURO_CENT_PER_THOUSAND_M3;
	public static final EuroPerM3 EURO_PER_M3;
	public static final EuroPerThousandM3 EURO_PER_THOUSAND_M3;
	static {
		// Assigned before the unit constants, so that each unit constructor, which passes this
		// INSTANCE on, finds it already set.
		INSTANCE = new EuroCurrencyPerVolume();
		EURO_CENT_PER_M3 = EuroCentPerM3.INSTANCE;
		EURO_CENT_PER_THOUSAND_M3 = EuroCentPerThousandM3.INSTANCE;
		EURO_PER_M3 = EuroPerM3.INSTANCE;
		EURO_PER_THOUSAND_M3 = EuroPerThousandM3.INSTANCE;
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, EURO_CENT_PER_M3 );
	}
	private EuroCurrencyPerVolume() {
		super("euro currency per volume", "€/V", Aggregation.Avg);
	}

}
