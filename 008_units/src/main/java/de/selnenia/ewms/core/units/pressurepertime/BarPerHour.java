/*
 * Singleton bar-per-hour unit of pressure per time, with display text "bar/h"; factor 36 over
 * divisor 1000 gives 0.036, the bar-per-hour value of 1 Pa/s (1e-5 bar × 3600 s).
 */
package de.selnenia.ewms.core.units.pressurepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class BarPerHour extends MeasuringUnit {
    public static final BarPerHour INSTANCE = new BarPerHour();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "bar/h");
    }

    private BarPerHour() {
        super("bar per hour", PressurePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        return 36.0;
    }

    @Override
    public double getDivisor() {
        return 1000.0;
    }

}
