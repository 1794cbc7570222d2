/*
 * Defines the volume-per-time quantity as a singleton with the symbol Q, aggregated by average,
 * and exposes its six unit singletons as constants. It makes thousand cubic metres per hour, not
 * cubic metre per second, the default-domain unit. Each unit's factor and divisor give how many of
 * that unit equal one cubic metre per second.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class VolumePerTime extends PhysicalUnit {

    /**
     * Assigned first because the six unit constructors below pass this instance to their
     * superclass when this class starts initialization.
     */
    public static final VolumePerTime INSTANCE = new VolumePerTime();

    public static final CubicMetrePerSecond CUBIC_METRE_PER_SECOND = CubicMetrePerSecond.INSTANCE;
    public static final CubicMetrePerHour CUBIC_METRE_PER_HOUR = CubicMetrePerHour.INSTANCE;
    public static final ThousandCubicMetrePerHour THOUSAND_CUBIC_METRE_PER_HOUR = ThousandCubicMetrePerHour.INSTANCE;
    public static final ThousandCubicMetrePerDay THOUSAND_CUBIC_METRE_PER_DAY = ThousandCubicMetrePerDay.INSTANCE;
    public static final MillionCubicMetrePerHour MILLION_CUBIC_METRE_PER_HOUR = MillionCubicMetrePerHour.INSTANCE;
    public static final MillionCubicMetrePerDay MILLION_CUBIC_METRE_PER_DAY = MillionCubicMetrePerDay.INSTANCE;

    static {
        // Runs after all unit constants are assigned, so the registered default unit is non-null.
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, THOUSAND_CUBIC_METRE_PER_HOUR);
    }

    private VolumePerTime() {
        // Averaged, like velocity and voltage, and not summed as volume is.
        super("volume per time", "Q", Aggregation.Avg);
    }

}
