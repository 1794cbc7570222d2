/*
 * Defines mass as a physical unit with symbol m. It offers gram, kilogram and tonne as constants,
 * and kilogram is the default unit.
 */
package de.selnenia.ewms.core.units.mass;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Mass extends PhysicalUnit {

	public static final Mass INSTANCE = new Mass();

	public static final Gram GRAM = Gram.INSTANCE;
	public static final Kilogram KILOGRAM = Kilogram.INSTANCE;
	public static final Tonne TONNE = Tonne.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOGRAM);
	}

	private Mass() {
		// Mass uses Aggregation.Sum, like time, where most of the other quantities here use Avg.
		super("mass", "m", Aggregation.Sum);
	}

}
