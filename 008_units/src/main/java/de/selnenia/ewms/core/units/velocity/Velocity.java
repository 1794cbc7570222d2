/*
 * Defines the velocity quantity as a singleton, aggregated by average, exposes its two unit
 * singletons as constants, and makes metre per second the default-domain unit.
 */
package de.selnenia.ewms.core.units.velocity;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Velocity extends PhysicalUnit {

    /**
     * Declared before the unit constants, so that when initialization starts from this class, the
     * unit constructors see a non-null quantity instance.
     */
    public static final Velocity INSTANCE = new Velocity();
    
    public static final KilometrePerHour KILOMETRE_PER_HOUR = KilometrePerHour.INSTANCE;
    public static final MetrePerSecond METRE_PER_SECOND = MetrePerSecond.INSTANCE;
    
    static {
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, METRE_PER_SECOND);
    }
    
    private Velocity() {
        super("velocity", "v", Aggregation.Avg);
    }

}
