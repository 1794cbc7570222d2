/*
 * Defines the single thousand-cubic-metre unit of volume, with a localized label, a one-decimal
 * grouped value format and a divisor of 1000.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class ThousandCubicMetre extends MeasuringUnit {

    public static final ThousandCubicMetre INSTANCE = new ThousandCubicMetre();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandCubicMetre_DisplayUnit);
        
        // This is the same pattern as the million unit: grouping plus one fractional digit, so
        // 12.34 shows as 12.3.
        INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0");
    }
    
    private ThousandCubicMetre() {
        super("thousand cubic metre", Volume.INSTANCE);
    }

    @Override
    public double getDivisor() {
        // 1000 m³ make one unit, so 2500 m³ corresponds to 2.5 here.
        return 1000.0D;
    }
}
