/*
 * Defines electric resistance as one shared PhysicalUnit with symbol R and averaging aggregation,
 * exposes four measuring units from micro- to kiloohm and makes ohm the default-domain unit.
 */
package de.selnenia.ewms.core.units.electricresistance;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ElectricResistance extends PhysicalUnit {

	/**
	 * Declared first so that the unit constructors, reached through the constants below, see it
	 * set.
	 */
	public static final ElectricResistance INSANCE = new ElectricResistance();

	public static final Microohm MICROOHM = Microohm.INSTANCE;
	public static final Milliohm MILLIOHM = Milliohm.INSTANCE;
	public static final Ohm OHM = Ohm.INSTANCE;
	public static final Kiloohm KILOOHM = Kiloohm.INSTANCE;

	static {
		INSANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, OHM);
	}

	private ElectricResistance() {
		super("electric resistance", "R", Aggregation.Avg); //$NON-NLS-1$//$NON-NLS-2$
	}
}
