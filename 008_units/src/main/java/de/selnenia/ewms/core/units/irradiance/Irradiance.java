/*
 * Defines irradiance as a physical unit with symbol E and the Avg aggregation. It offers W/m² and
 * kW/m² as constants, and W/m² is the default unit for the default usage domain.
 */
package de.selnenia.ewms.core.units.irradiance;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Irradiance extends PhysicalUnit {

	public static final Irradiance INSTANCE = new Irradiance();

	public static final WattPerSquareMetre WATT_PER_SQUARE_METRE = WattPerSquareMetre.INSTANCE;
	public static final KilowattPerSquareMetre KILOWATT_PER_SQUARE_METRE = KilowattPerSquareMetre.INSTANCE;

	static {
		// This runs after both constants are assigned, so the default unit is never read before it
		// exists.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, WATT_PER_SQUARE_METRE);
	}

	private Irradiance() {
		super("irradiance", "E", Aggregation.Avg);
	}

}
