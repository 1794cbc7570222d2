/*
 * Defines the single cubic-centimetre unit of volume, with a superscript-three display label and a
 * factor of one million.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicCentimetre extends MeasuringUnit {

    public static final CubicCentimetre INSTANCE = new CubicCentimetre();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "cm\u00b3");
    }
    
    private CubicCentimetre() {
        super("cubic centimetre", Volume.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One cubic metre is 100 cm × 100 cm × 100 cm, which is 1,000,000 cm³.
        return 1000000;
    }
}
