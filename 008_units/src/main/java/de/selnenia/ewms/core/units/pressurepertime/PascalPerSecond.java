/*
 * Singleton pascal-per-second unit of pressure per time, with display text "Pa/s"; it overrides
 * neither factor nor divisor, and each sibling's factor/divisor pair equals that unit's value for
 * 1 Pa/s.
 */
package de.selnenia.ewms.core.units.pressurepertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class PascalPerSecond extends MeasuringUnit {
    public static final PascalPerSecond INSTANCE = new PascalPerSecond();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Pa/s");
    }

    private PascalPerSecond() {
        super("pascal per second", PressurePerTime.INSTANCE);
    }

}
