/*
 * Specific-heat-capacity quantity with symbol "c" and Avg aggregation, which exposes its three
 * unit singletons as constants; unlike Relation and RadiantExposure, it sets no DEFAULT-domain
 * unit.
 */
package de.selnenia.ewms.core.units.specificheatcapacity;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;

public class SpecificHeatCapacity extends PhysicalUnit {
    /**
     * Assigned before the unit constants, so unit constructors run from here receive this instance
     * rather than null.
     */
    public static final SpecificHeatCapacity INSTANCE = new SpecificHeatCapacity();

    public static final JoulePerKilogramKelvin JOULE_PER_KILOGRAM_KELVIN = JoulePerKilogramKelvin.INSTANCE;
    public static final KilojoulePerKilogramKelvin KILOJOULE_PER_KILOGRAM_KELVIN = KilojoulePerKilogramKelvin.INSTANCE;
    public static final JoulePerGramKelvin JOULE_PER_GRAM_KELVIN = JoulePerGramKelvin.INSTANCE;

    private SpecificHeatCapacity() {
        super("specific heat capacity", "c", Aggregation.Avg);
    }

}
