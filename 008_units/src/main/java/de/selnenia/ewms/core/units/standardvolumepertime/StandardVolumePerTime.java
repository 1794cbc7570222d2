/*
 * Registers standard volume per time as an averaged quantity owning six singleton flow units, with
 * thousand cubic metre per hour as the default-domain unit. Its units differ only in their factor
 * and divisor overrides, from none for per-second to both for the million variants.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class StandardVolumePerTime extends PhysicalUnit {

	/**
	 * Declared before the unit aliases, whose constructors read it while this class initializes.
	 */
	public static final StandardVolumePerTime INSTANCE = new StandardVolumePerTime();
	
	public static final CubicMetrePerSecond CUBIC_METRE_PER_SECOND = CubicMetrePerSecond.INSTANCE;
	public static final CubicMetrePerHour CUBIC_METRE_PER_HOUR = CubicMetrePerHour.INSTANCE;
	public static final ThousandCubicMetrePerHour THOUSAND_CUBIC_METRE_PER_HOUR = ThousandCubicMetrePerHour.INSTANCE;
	public static final ThousandCubicMetrePerDay THOUSAND_CUBIC_METRE_PER_DAY = ThousandCubicMetrePerDay.INSTANCE;
	public static final MillionCubicMetrePerHour MILLION_CUBIC_METRE_PER_HOUR = MillionCubicMetrePerHour.INSTANCE;
	public static final MillionCubicMetrePerDay MILLION_CUBIC_METRE_PER_DAY = MillionCubicMetrePerDay.INSTANCE;
	
	
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, THOUSAND_CUBIC_METRE_PER_HOUR);
	}
	
	private StandardVolumePerTime() {
		super("standard volume per time", "Qn", Aggregation.Avg); //$NON-NLS-1$
	}

}
