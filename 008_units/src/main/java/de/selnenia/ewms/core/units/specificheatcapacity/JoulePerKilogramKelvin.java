/*
 * Singleton joule-per-kilogram-kelvin unit of specific heat capacity, with display text "J/kgK";
 * it keeps the inherited factor and divisor, and both siblings use divisor 1000, their value for 1
 * J/kgK.
 */
package de.selnenia.ewms.core.units.specificheatcapacity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class JoulePerKilogramKelvin extends MeasuringUnit {
    public static final JoulePerKilogramKelvin INSTANCE = new JoulePerKilogramKelvin();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "J/kgK");
    }

    private JoulePerKilogramKelvin() {
        super("joule per kilogram kelvin", SpecificHeatCapacity.INSTANCE);
    }

}
