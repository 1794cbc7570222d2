/*
 * Physical quantity angle with radian and degree as units; degree, not radian, is the
 * default-domain unit, and its values aggregate by average.
 */
package de.selnenia.ewms.core.units.angle;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Angle extends PhysicalUnit {

	public static final Angle INSTANCE = new Angle();

	public static final Radian RADIAN = Radian.INSTANCE;
	public static final Degree DEGREE = Degree.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, DEGREE);
	}

	private Angle() {
		super("angle", "\u03b1", Aggregation.Avg);
	}

}
