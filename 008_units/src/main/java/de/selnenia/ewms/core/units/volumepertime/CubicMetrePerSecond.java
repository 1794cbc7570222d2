/*
 * Defines the single cubic-metre-per-second unit of volume per time, with a localized label and no
 * factor or divisor override.
 */
package de.selnenia.ewms.core.units.volumepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetrePerSecond extends MeasuringUnit {

    public static final CubicMetrePerSecond INSTANCE = new CubicMetrePerSecond();
    
    static {
        // The sibling rate units' factors are the number of their units in one cubic metre per
        // second.
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetrePerSecond_DisplayUnit);
    }
    
    private CubicMetrePerSecond() {
        super("cubic metre per second", VolumePerTime.INSTANCE);
    }


}
