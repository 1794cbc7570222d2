/*
 * Defines the single liter unit of volume, with a localized display label and a factor of 1000.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Liter extends MeasuringUnit {

    public static final Liter INSTANCE = new Liter();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Liter_DisplayUnit);
    }
    
    private Liter() {
        super("liter", Volume.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One cubic metre holds 1000 liters.
        return 1000.0d;
    }
}
