/*
 * Singleton relation unit of litres per 1000 m³, with display text "l/10³m³"; factor 1e6 follows
 * because a ratio of 1 means 1000 l per m³, which is 1e6 l per 1000 m³.
 */
package de.selnenia.ewms.core.units.relation;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class LitrePerThousandCubicMetre extends MeasuringUnit {

    public static final LitrePerThousandCubicMetre INSTANCE = new LitrePerThousandCubicMetre();

    static {
        INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "l/10³m³");
    }

    private LitrePerThousandCubicMetre() {
        super("litre per thousand cubic metre", Relation.INSTANCE);
    }

    @Override
    public double getFactor() {
        return 1e6;
    }
}
