/*
 * Defines power per mass as one shared quantity, averaged on aggregation, with its two units
 * exposed as constants and watt per kilogram as the default.
 */
package de.selnenia.ewms.core.units.powerpermass;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class PowerPerMass extends PhysicalUnit {
	/**
	 * Created ahead of the unit constants because each unit's constructor reads it.
	 */
	public static final PowerPerMass INSTANCE = new PowerPerMass();

	public static final WattPerKilogram WATT_PER_KILOGRAM = WattPerKilogram.INSTANCE;
	public static final KilowattPerKilogram KILOWATT_PER_KILOGRAM = KilowattPerKilogram.INSTANCE;
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, WATT_PER_KILOGRAM);
	}

	private PowerPerMass() {
		super("power per mass", "Ppm", Aggregation.Avg);
	}

}
