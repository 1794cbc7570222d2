/*
 * Defines the single metre-per-second velocity unit, registered under the velocity quantity with a
 * simple display label.
 */
package de.selnenia.ewms.core.units.velocity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MetrePerSecond extends MeasuringUnit {

    public static final MetrePerSecond INSTANCE = new MetrePerSecond();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m/s");
    }
    
    private MetrePerSecond() {
        // Has no factor or divisor override, unlike km/h, and Velocity uses it as its
        // default-domain unit.
        super("metre per second", Velocity.INSTANCE);
    }

}
