/*
 * Defines the single cubic-metre-per-hour unit of volume per time, with a localized label, an
 * integer grouped value format and a factor of 3600.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class CubicMetrePerHour extends MeasuringUnit {

    public static final CubicMetrePerHour INSTANCE = new CubicMetrePerHour();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetrePerHour_DisplayUnit);
        
        // There is no fractional part, so values round to whole numbers with grouping: 12345.6
        // shows as 12,346.
        INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0");
    }
    
    private CubicMetrePerHour() {
        super("cubic metre per hour", VolumePerTime.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One cubic metre per second is 3600 cubic metres per hour.
        return 3600;
    }
}
