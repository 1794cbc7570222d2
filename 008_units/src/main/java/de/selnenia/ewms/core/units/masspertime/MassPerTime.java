/*
 * Holds the single mass-per-time quantity and exposes five mass-flow units as constants. It then
 * registers kilogram per hour as the default-domain measurement unit. Each unit's constructor
 * reads MassPerTime.INSTANCE while this class reads each unit's INSTANCE, so the singletons on
 * both sides are built during each other's class initialisation.
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class MassPerTime extends PhysicalUnit {
	public static final MassPerTime INSTANCE = new MassPerTime();

	public static final GramPerSecond GRAM_PER_SECOND = GramPerSecond.INSTANCE;
	public static final KilogramPerSecond KILOGRAM_PER_SECOND = KilogramPerSecond.INSTANCE;
	public static final KilogramPerHour KILOGRAM_PER_HOUR = KilogramPerHour.INSTANCE;
	public static final KilogramPerDay KILOGRAM_PER_DAY = KilogramPerDay.INSTANCE;
	public static final TonnePerHour TONNE_PER_HOUR = TonnePerHour.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOGRAM_PER_HOUR);
	}

	private MassPerTime() {
		super("mass per time", "Qm", Aggregation.Avg);
	}

}
