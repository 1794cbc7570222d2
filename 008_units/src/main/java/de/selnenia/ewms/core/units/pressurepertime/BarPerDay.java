/*
 * Singleton bar-per-day unit of pressure per time, with display text "bar/d"; factor 864 over
 * divisor 1000 gives 0.864, the bar-per-day value of 1 Pa/s (1e-5 bar × 86400 s).
 */
package de.selnenia.ewms.core.units.pressurepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class BarPerDay extends MeasuringUnit {
    public static final BarPerDay INSTANCE = new BarPerDay();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "bar/d");
    }

    private BarPerDay() {
        super("bar per day", PressurePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        return 864.0;
    }

    @Override
    public double getDivisor() {
        return 1000.0;
    }

}
