/*
 * Defines the single millivolt unit of voltage, with a simple display label and a factor of 1000.
 */
package de.selnenia.ewms.core.units.voltage;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Millivolt extends MeasuringUnit {

    public static final Millivolt INSTANCE = new Millivolt();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mV");
    }
    
    private Millivolt() {
        super("millivolt", Voltage.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One volt is 1000 mV, so this uses a factor here, where Kilovolt uses a divisor.
        return 1000D;
    }
}
