/*
 * Defines power factor as one shared quantity, averaged on aggregation, whose default measuring
 * unit is the dimensionless ratio.
 */
package de.selnenia.ewms.core.units.powerfactor;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class PowerFactor extends PhysicalUnit {

	/**
	 * Assigned before RATIO, since the Ratio constructor reads it.
	 */
	public static final PowerFactor INSANCE = new PowerFactor();

	public static final Ratio RATIO = Ratio.INSTANCE;

	static {
		INSANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, RATIO);
	}

	private PowerFactor() {
		super("power factor", "cosθ", Aggregation.Avg);
	}

}
