/*
 * Singleton joule-per-square-centimetre unit of radiant exposure, with display text "J/cm²"; its
 * divisor of 10000 matches 1 J/m² being 1e-4 J/cm², since 1 m² holds 10000 cm².
 */
package de.selnenia.ewms.core.units.radiantexposure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class JoulePerSquareCentimetre extends MeasuringUnit {

    public static final JoulePerSquareCentimetre INSTANCE = new JoulePerSquareCentimetre();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "J/cm²");
    }

    private JoulePerSquareCentimetre() {
        super("joule per square centimetre", RadiantExposure.INSTANCE);
    }

    @Override
    public double getDivisor() {
        return 10000.0;
    }

}
