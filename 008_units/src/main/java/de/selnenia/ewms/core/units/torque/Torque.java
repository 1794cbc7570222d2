/*
 * Defines torque as a physical unit with symbol M and the Avg aggregation. It offers newton metre
 * and kilonewton metre as constants, and newton metre is the default unit.
 */
package de.selnenia.ewms.core.units.torque;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Torque extends PhysicalUnit {

	public static final Torque INSTANCE = new Torque();

	public static final NewtonMetre NEWTON_METRE = NewtonMetre.INSTANCE;
	public static final KilonewtonMetre KILONEWTON_METRE = KilonewtonMetre.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, NEWTON_METRE);
	}

	private Torque() {
		super("torque", "M", Aggregation.Avg);
	}

}
