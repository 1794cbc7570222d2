/*
 * Defines force as a physical unit with symbol F and the Avg aggregation. It offers newton and
 * kilonewton as constants, and newton is the default unit.
 */
package de.selnenia.ewms.core.units.force;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Force extends PhysicalUnit {

	/**
	 * INSTANCE is declared before the unit constants, because reading them initialises the unit
	 * classes, and their constructors pass Force.INSTANCE.
	 */
	public static final Force INSTANCE = new Force();

	public static final Newton NEWTON = Newton.INSTANCE;
	public static final Kilonewton KILONEWTON = Kilonewton.INSTANCE;

	static {
		// This static block runs after the field initialisers, so NEWTON is already set here.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, NEWTON);
	}

	private Force() {
		super("force", "F", Aggregation.Avg);
	}

}
