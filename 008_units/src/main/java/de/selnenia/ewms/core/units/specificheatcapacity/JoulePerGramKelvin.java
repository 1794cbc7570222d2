/*
 * Singleton joule-per-gram-kelvin unit of specific heat capacity, with display text "J/gK";
 * divisor 1000 matches 1 J/kgK being 0.001 J/gK, since 1 kg is 1000 g.
 */
package de.selnenia.ewms.core.units.specificheatcapacity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class JoulePerGramKelvin extends MeasuringUnit {
    public static final JoulePerGramKelvin INSTANCE = new JoulePerGramKelvin();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "J/gK");
    }

    private JoulePerGramKelvin() {
        super("joule per gram kelvin", SpecificHeatCapacity.INSTANCE);
    }

    @Override
    public double getDivisor() {
        return 1000.0;
    }
}
