/*
 * Physical quantity caloric value, symbol Hs, offered in kilowatt hours per cubic metre and
 * megajoules per cubic metre. The kWh/m³ unit is the default-domain unit, and values aggregate by
 * average.
 */
package de.selnenia.ewms.core.units.caloricvalue;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class CaloricValue extends PhysicalUnit {

	public static final CaloricValue INSTANCE = new CaloricValue();

	public static final KilowattHourPerCubicMetre KILOWATT_HOUR_PER_CUBIC_METRE = KilowattHourPerCubicMetre.INSTANCE;
	public static final MegajoulePerCubicMetre MEGAJOULE_PER_CUBIC_METRE = MegajoulePerCubicMetre.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOWATT_HOUR_PER_CUBIC_METRE);
	}

	private CaloricValue() {
		super("caloric value", "Hs", Aggregation.Avg);
	}

}
