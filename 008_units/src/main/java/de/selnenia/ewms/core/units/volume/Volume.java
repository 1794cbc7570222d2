/*
 * Defines the volume quantity as a singleton with the symbol V, exposes its five unit singletons
 * as constants, and makes cubic metre the default-domain unit.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Volume extends PhysicalUnit {

    /**
     * Assigned first so that each unit constructor below receives a non-null quantity when
     * initialization begins here.
     */
    public static final Volume INSTANCE = new Volume();
    
    public static final CubicMetre CUBIC_METRE = CubicMetre.INSTANCE;
    public static final CubicCentimetre CUBIC_CENTIMETRE = CubicCentimetre.INSTANCE;
    public static final MillionCubicMetre MILLION_CUBIC_METRE = MillionCubicMetre.INSTANCE;
    public static final ThousandCubicMetre THOUSAND_CUBIC_METRE = ThousandCubicMetre.INSTANCE;
    
    public static final Liter LITER = Liter.INSTANCE;
    
    static {
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, CUBIC_METRE);
    }
    
    private Volume() {
        // Aggregated by sum, unlike the velocity, voltage and rate quantities in this document,
        // which use Avg.
        super("volume", "V", Aggregation.Sum);
    }

}
