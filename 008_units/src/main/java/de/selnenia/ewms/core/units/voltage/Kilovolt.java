/*
 * Defines the single kilovolt unit of voltage, with a simple display label and a divisor of 1000.
 */
package de.selnenia.ewms.core.units.voltage;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilovolt extends MeasuringUnit {

    public static final Kilovolt INSTANCE = new Kilovolt();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kV");
    }
    
    private Kilovolt() {
        super("kilo volt", Voltage.INSTANCE);
    }

    @Override
    public double getDivisor() {
        // This unit uses a divisor of 1000 rather than a factor of 0.001, because 1000 V make 1
        // kV.
        return 1000D;
    }
}
