/*
 * Radiant-exposure quantity with symbol "He" and Sum aggregation, which exposes its three unit
 * singletons and makes joule per square metre the unit for the DEFAULT usage domain.
 */
package de.selnenia.ewms.core.units.radiantexposure;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class RadiantExposure extends PhysicalUnit {

    /**
     * Assigned before the unit constants, so unit constructors run from here receive this instance
     * rather than null.
     */
    public static final RadiantExposure INSTANCE = new RadiantExposure();

    public static final JoulePerSquareMetre JOULE_PER_SQUARE_METRE = JoulePerSquareMetre.INSTANCE;
    public static final JoulePerSquareCentimetre JOULE_PER_SQUARE_CENTIMETRE = JoulePerSquareCentimetre.INSTANCE;
    public static final WattHourPerSquareMetre WATT_HOUR_PER_SQUARE_METRE = WattHourPerSquareMetre.INSTANCE;

    static {
        // Written after the constant declarations, so it runs once they have been assigned.
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, JOULE_PER_SQUARE_METRE);
    }

    protected RadiantExposure() {
        super("radiant exposure", "He", Aggregation.Sum);
    }

}
