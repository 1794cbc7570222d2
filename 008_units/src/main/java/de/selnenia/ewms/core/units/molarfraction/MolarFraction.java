/*
 * Holds the single molar-fraction quantity and exposes mole percent and molar ratio as constants.
 * Mole percent becomes the default-domain measurement unit. Its constructor passes the name, the
 * given symbol and Aggregation.Avg up to PhysicalUnit.
 */
package de.selnenia.ewms.core.units.molarfraction;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class MolarFraction extends PhysicalUnit {

	public static final MolarFraction INSTANCE = new MolarFraction();
	
	public static final MolePercent MOLE_PERCENT = MolePercent.INSTANCE;
	public static final MolarRatio MOLAR_RATIO = MolarRatio.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, MOLE_PERCENT);
	}

	private MolarFraction() {
		super("molar fraction", 
				"xi", Aggregation.Avg);
	}

}
