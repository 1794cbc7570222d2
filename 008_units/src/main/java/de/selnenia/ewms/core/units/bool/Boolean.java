/*
 * Quantity for boolean values, symbol b, measured in the dimensionless unit; its values aggregate
 * with LastValid. Within this package, the simple name Boolean means this class, not
 * java.lang.Boolean.
 */
package de.selnenia.ewms.core.units.bool;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Boolean extends PhysicalUnit {

	public static final Boolean INSTANCE = new Boolean();

	public static final Dimensionless DIMENSIONLESS = Dimensionless.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, DIMENSIONLESS);
	}

	private Boolean() {
		super("boolean", "b", Aggregation.LastValid);
	}

}
