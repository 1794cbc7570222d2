/*
 * Singleton kilojoule-per-kilogram-kelvin unit of specific heat capacity, with display text
 * "kJ/kgK"; divisor 1000 matches 1 J/kgK being 0.001 kJ/kgK, the same ratio used by joule per gram
 * kelvin.
 */
package de.selnenia.ewms.core.units.specificheatcapacity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilojoulePerKilogramKelvin extends MeasuringUnit {
    public static final KilojoulePerKilogramKelvin INSTANCE = new KilojoulePerKilogramKelvin();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kJ/kgK");
    }

    private KilojoulePerKilogramKelvin() {
        super("kilo joule per kilogram kelvin", SpecificHeatCapacity.INSTANCE);
    }

    @Override
    public double getDivisor() {
        return 1000.0;
    }

}
