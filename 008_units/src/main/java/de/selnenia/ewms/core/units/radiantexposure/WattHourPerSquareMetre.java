/*
 * Singleton watt-hour-per-square-metre unit of radiant exposure, with display text "Wh/m²"; its
 * divisor of 3600 matches 1 J/m² being 1/3600 Wh/m², since 1 Wh is 3600 J.
 */
package de.selnenia.ewms.core.units.radiantexposure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class WattHourPerSquareMetre extends MeasuringUnit {
    public static final WattHourPerSquareMetre INSTANCE = new WattHourPerSquareMetre();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Wh/m²");
    }

    private WattHourPerSquareMetre() {
        super("watt hour per square metre", RadiantExposure.INSTANCE);
    }

    @Override
    public double getDivisor() {
        return 3600;
    }

}
