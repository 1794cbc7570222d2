/*
 * Defines the single million-cubic-metre-per-day unit of volume per time, with a localized label,
 * a factor of 86.4 and a divisor of 1000.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MillionCubicMetrePerDay extends MeasuringUnit {

    public static final MillionCubicMetrePerDay INSTANCE = new MillionCubicMetrePerDay();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetrePerDay_DisplayUnit);
    }

    private MillionCubicMetrePerDay() {
        super("million cubic metre per day", VolumePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        // 86400 seconds per day, over 1000, gives 86.4.
        return 86400.0D / 1000.0D;
    }

    @Override
    public double getDivisor() {
        // Factor over divisor is 86.4 / 1000 = 0.0864, and one cubic metre per second is 86,400
        // m³/day, which is 0.0864 million.
        return 1000;
    }
}
