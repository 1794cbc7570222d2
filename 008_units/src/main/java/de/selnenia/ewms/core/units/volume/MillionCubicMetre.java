/*
 * Defines the single million-cubic-metre unit of volume, with a localized label, a one-decimal
 * grouped value format and a divisor of one million.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class MillionCubicMetre extends MeasuringUnit {

    public static final MillionCubicMetre INSTANCE = new MillionCubicMetre();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MillionCubicMetre_DisplayUnit);
        
        // This is a decimal-format pattern with digit grouping and exactly one fractional digit,
        // so 1234.56 shows as 1,234.6.
        INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.0");
    }
    
    private MillionCubicMetre() {
        super("million cubic metre", Volume.INSTANCE);
    }

    @Override
    public double getDivisor() {
        // One million cubic metres make one unit, so cubic metres are divided by 1,000,000.
        return 1000000.0D;
    }
}
