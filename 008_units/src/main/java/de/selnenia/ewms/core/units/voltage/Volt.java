/*
 * Defines the single volt unit of voltage, registered under the voltage quantity with a simple
 * display label.
 */
package de.selnenia.ewms.core.units.voltage;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Volt extends MeasuringUnit {

    public static final Volt INSTANCE = new Volt();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "V");
    }
    
    private Volt() {
        // With no factor or divisor override, this is the unit that Voltage sets as its
        // default-domain unit.
        super("volt", Voltage.INSTANCE);
    }
}
