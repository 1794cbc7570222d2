/*
 * Defines length as a physical unit with symbol l and the Avg aggregation. It offers millimetre,
 * centimetre, metre and kilometre as constants, and metre is the default unit.
 */
package de.selnenia.ewms.core.units.length;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Length extends PhysicalUnit {

	public static final Length INSTANCE = new Length();

	public static final Millimetre MILLIMETRE = Millimetre.INSTANCE;
	public static final Centimetre CENTIMETRE = Centimetre.INSTANCE;
	public static final Metre METRE = Metre.INSTANCE;
	public static final Kilometre KILOMETRE = Kilometre.INSTANCE;

	static {
		// This runs after all four constants are assigned, so METRE is set when it becomes the
		// default.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, METRE);
	}

	private Length() {
		super("length", "l", Aggregation.Avg);
	}

}
