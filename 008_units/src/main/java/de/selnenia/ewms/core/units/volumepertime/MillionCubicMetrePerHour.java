/*
 * Defines the single million-cubic-metre-per-hour unit of volume per time, with a localized label,
 * a factor of 3.6 and a divisor of 1000.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MillionCubicMetrePerHour extends MeasuringUnit {

    public static final MillionCubicMetrePerHour INSTANCE = new MillionCubicMetrePerHour();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetrePerHour_DisplayUnit);
    }

    private MillionCubicMetrePerHour() {
        super("million cubic metre per hour", VolumePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        // 3600 seconds per hour, over 1000, gives 3.6.
        return 3600.0D / 1000.0D;
    }

    @Override
    public double getDivisor() {
        // Factor over divisor is 3.6 / 1000 = 0.0036, and one cubic metre per second is 3600 m³/h,
        // which is 0.0036 million.
        return 1000;
    }
}
