/*
 * Defines the single cubic-metre unit of volume, whose label comes from the package's localized
 * Messages.
 */
package de.selnenia.ewms.core.units.volume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetre extends MeasuringUnit {

    public static final CubicMetre INSTANCE = new CubicMetre();
    
    static {
        // The label is read from a Messages field, so Messages initializes first and loads its
        // bundle.
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.CubicMetre_DisplayUnit);
    }
    
    private CubicMetre() {
        super("cubic metre", Volume.INSTANCE);
    }

}
