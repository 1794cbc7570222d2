/*
 * Defines the volume-per-energy quantity as a singleton with the symbol VpE, aggregated by
 * average, with its only unit as both a constant and the default-domain unit.
 */
package de.selnenia.ewms.core.units.volumeperenergy;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class VolumePerEnergy extends PhysicalUnit {

    /**
     * Must precede the unit constant, whose constructor passes this instance to its superclass.
     */
    public static final VolumePerEnergy INSTANCE = new VolumePerEnergy();

    public static final ThousandKubicMetrePerKilowattHour THOUSAND_KUBIC_METRE_PER_KILOWATT_HOUR = ThousandKubicMetrePerKilowattHour.INSTANCE;

    static {
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, THOUSAND_KUBIC_METRE_PER_KILOWATT_HOUR);
    }

    /**
     * The constructor is protected rather than private as in the sibling quantities, so subclasses
     * can construct further instances.
     */
    protected VolumePerEnergy() {
        super("volume per energy", "VpE", Aggregation.Avg);
    }

}
