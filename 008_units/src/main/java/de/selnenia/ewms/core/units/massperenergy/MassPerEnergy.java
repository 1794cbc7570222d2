/*
 * Holds the single mass-per-energy quantity and exposes kilogram per kWh as a constant, which it
 * makes the measurement unit for the default usage domain. The unit's constructor reads
 * MassPerEnergy.INSTANCE, so each class reads the other's singleton while it initialises.
 */
package de.selnenia.ewms.core.units.massperenergy;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class MassPerEnergy extends PhysicalUnit {
	public static final MassPerEnergy INSTANCE = new MassPerEnergy();

	public static final KilogramPerKwh KILOGRAM_PER_KWH = KilogramPerKwh.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOGRAM_PER_KWH);
	}

	private MassPerEnergy() {
		super("mass per energy", "mE", Aggregation.Avg);
	}

}
