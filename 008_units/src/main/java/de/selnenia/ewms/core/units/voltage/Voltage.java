/*
 * Defines the voltage quantity as a singleton with the symbol U, aggregated by average, exposes
 * the millivolt, volt and kilovolt singletons as constants, and makes volt the default-domain
 * unit.
 */
package de.selnenia.ewms.core.units.voltage;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Voltage extends PhysicalUnit {

    /**
     * Assigned before the unit constants, which each construct against this instance.
     */
    public static final Voltage INSTANCE = new Voltage();
    
    public static final Millivolt MILLIVOLT = Millivolt.INSTANCE;
    public static final Volt VOLT = Volt.INSTANCE;
    public static final Kilovolt KILOVOLT = Kilovolt.INSTANCE;
    
    static {
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, VOLT);
    }
    
    private Voltage() {
        super("voltage", "U", Aggregation.Avg);
    }

}
