/*
 * Singleton plain-ratio unit of the relation quantity; it registers an empty SIMPLE display text
 * and keeps the inherited factor and divisor.
 */
package de.selnenia.ewms.core.units.relation;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Ratio extends MeasuringUnit {

    public static final Ratio INSTANCE = new Ratio();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
    }

    private Ratio() {
        super("ratio", Relation.INSTANCE);
    }


}
