/*
 * Defines the z-factor as a physical unit with symbol Z and the Avg aggregation. Its single
 * measuring unit, the ratio, is also the default unit.
 */
package de.selnenia.ewms.core.units.zfactor;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ZFactor extends PhysicalUnit {

	public static final ZFactor INSTANCE = new ZFactor();

	public static final Ratio RATIO = Ratio.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, RATIO);
	}

	private ZFactor() {
		super("z-factor", "Z", Aggregation.Avg);
	}

}
