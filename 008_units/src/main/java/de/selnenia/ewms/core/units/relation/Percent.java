/*
 * Singleton percent unit of the relation quantity, with display text "%"; factor 100 matches a
 * ratio of 0.25 being 25 percent.
 */
package de.selnenia.ewms.core.units.relation;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Percent extends MeasuringUnit {

    public static final Percent INSTANCE = new Percent();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "%");
    }

    private Percent() {
        super("percent", Relation.INSTANCE);
    }

    @Override
    public double getFactor() {
        return 100.0;
    }
}
