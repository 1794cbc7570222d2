/*
 * Singleton permille unit of the relation quantity, with display text "‰"; factor 1000 matches a
 * ratio of 0.025 being 25 permille.
 */
package de.selnenia.ewms.core.units.relation;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Permille extends MeasuringUnit {

    public static final Permille INSTANCE = new Permille();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "‰");
    }

    private Permille() {
        super("permille", Relation.INSTANCE);
    }

    @Override
    public double getFactor() {
        return 1000.0;
    }
}
