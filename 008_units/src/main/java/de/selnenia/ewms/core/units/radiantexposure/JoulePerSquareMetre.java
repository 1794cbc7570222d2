/*
 * Singleton joule-per-square-metre unit of radiant exposure, with display text "J/m²"; it keeps
 * the inherited factor and divisor, and RadiantExposure assigns it as the DEFAULT-domain unit.
 */
package de.selnenia.ewms.core.units.radiantexposure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class JoulePerSquareMetre extends MeasuringUnit {

    public static final JoulePerSquareMetre INSTANCE = new JoulePerSquareMetre();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "J/m²");
    }

    private JoulePerSquareMetre() {
        super("joule per square metre", RadiantExposure.INSTANCE);
    }

}
