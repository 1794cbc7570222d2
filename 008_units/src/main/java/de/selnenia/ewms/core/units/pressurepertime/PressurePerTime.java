/*
 * Pressure-per-time quantity with symbol "p/t" and Avg aggregation, which exposes its three unit
 * singletons as constants.
 */
package de.selnenia.ewms.core.units.pressurepertime;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;

public class PressurePerTime extends PhysicalUnit {
    /**
     * Assigned before the unit constants, so unit constructors run from here receive this instance
     * rather than null.
     */
    public static final PressurePerTime INSTANCE = new PressurePerTime();

    public static final BarPerDay BAR_PER_DAY = BarPerDay.INSTANCE;
    public static final BarPerHour BAR_PER_HOUR = BarPerHour.INSTANCE;
    public static final PascalPerSecond PASCAL_PER_SECOND = PascalPerSecond.INSTANCE;

    private PressurePerTime() {
        super("pressure per time", "p/t", Aggregation.Avg);
    }

}
