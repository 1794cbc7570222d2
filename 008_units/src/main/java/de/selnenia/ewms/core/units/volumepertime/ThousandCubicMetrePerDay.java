/*
 * Defines the single thousand-cubic-metre-per-day unit of volume per time, with a localized label,
 * an integer grouped value format and a factor of 86.4.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetrePerDay extends MeasuringUnit {

    public static final ThousandCubicMetrePerDay INSTANCE = new ThousandCubicMetrePerDay();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetrePerDay_DisplayUnit);

        // Whole numbers with grouping and no decimals: 1234.5 shows as 1,234 (half-even rounding),
        // and 1235.7 as 1,236.
        INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0");
    }

    private ThousandCubicMetrePerDay() {
        super("thousand cubic metre per day", VolumePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One cubic metre per second is 86,400 m³ per day, which is 86.4 thousand m³ per day.
        return 86400.0D / 1000.D;
    }
}
