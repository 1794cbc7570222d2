/*
 * Defines the single kilometre-per-hour velocity unit, registered under the velocity quantity,
 * with a simple display label and a conversion factor of 3.6.
 */
package de.selnenia.ewms.core.units.velocity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilometrePerHour extends MeasuringUnit {

    public static final KilometrePerHour INSTANCE = new KilometrePerHour();
    
    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "km/h");
    }
    
    private KilometrePerHour() {
        super("kilometre per hour", Velocity.INSTANCE);
    }

    @Override
    public double getFactor() {
        // One metre per second is 3.6 km/h: 3600 m per hour divided by 1000 m per km.
        return 3.6D;
    }

}
