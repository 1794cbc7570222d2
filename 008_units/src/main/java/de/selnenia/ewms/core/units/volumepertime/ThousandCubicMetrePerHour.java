/*
 * Defines the single thousand-cubic-metre-per-hour unit of volume per time, with a localized
 * label, a one-decimal grouped value format and a factor of 3.6.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetrePerHour extends MeasuringUnit {

    public static final ThousandCubicMetrePerHour INSTANCE = new ThousandCubicMetrePerHour();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetrePerHour_DisplayUnit);

        // Grouping with one fractional digit: 3.6 shows as 3.6 and 1234.56 as 1,234.6.
        INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0");
    }

    private ThousandCubicMetrePerHour() {
        super("thousand cubic metre per hour", VolumePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One cubic metre per second is 3600 m³ per hour, which is 3.6 thousand m³ per hour.
        return 3600.0D / 1000.D;
    }
}
