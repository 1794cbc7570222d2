/*
 * Defines energy as one shared PhysicalUnit with sum aggregation, unlike the averaged electrical
 * quantities, and exposes six joule- and watt-hour-based units with kilowatt hour as the
 * default-domain unit.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Energy extends PhysicalUnit {

	public static final Energy INSTANCE = new Energy();

	public static final Joule JOULE = Joule.INSTANCE;
	public static final KiloJoule KILO_JOULE = KiloJoule.INSTANCE;
	public static final WattHour WATT_HOUR = WattHour.INSTANCE;
	public static final KilowattHour KILOWATT_HOUR = KilowattHour.INSTANCE;
	public static final MegawattHour MEGAWATT_HOUR = MegawattHour.INSTANCE;
	public static final GigawattHour GIGAWATT_HOUR = GigawattHour.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOWATT_HOUR);
	}

	/**
	 * Protected, unlike the private unit constructors, so a subclass may extend Energy.
	 */
	protected Energy() {
		super("energy", "E", Aggregation.Sum); //$NON-NLS-1$//$NON-NLS-2$
	}
}
