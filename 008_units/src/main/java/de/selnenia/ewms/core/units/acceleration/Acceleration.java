/*
 * Physical quantity acceleration, symbol a, held as a single instance whose default-domain unit is
 * metre per square second; its values aggregate by average.
 */
package de.selnenia.ewms.core.units.acceleration;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Acceleration extends PhysicalUnit {

	public static final Acceleration INSTANCE = new Acceleration();

	public static final MetrePerSquareSecond METRE_PER_SQUARE_SECOND = MetrePerSquareSecond.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, METRE_PER_SQUARE_SECOND);
	}

	private Acceleration() {
		super("acceleration", "a", Aggregation.Avg);
	}

}
