/*
 * Relation quantity with symbol "rel" and Avg aggregation, which exposes its four dimensionless
 * unit singletons and, in its static block, makes percent the DEFAULT usage-domain unit.
 */
package de.selnenia.ewms.core.units.relation;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Relation extends PhysicalUnit {

    /**
     * Assigned before the unit constants, so unit constructors run from here receive this instance
     * rather than null.
     */
    public static final Relation INSTANCE = new Relation();
    public static final LitrePerThousandCubicMetre LITRE_PER_THOUSAND_CUBIC_METRE = LitrePerThousandCubicMetre.INSTANCE;
    public static final Percent PERCENT = Percent.INSTANCE;
    public static final Permille PERMILLE = Permille.INSTANCE;
    public static final Ratio RATIO = Ratio.INSTANCE;

    static {
        INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, PERCENT);
    }

    private Relation() {
        super("relation", "rel", Aggregation.Avg);
    }

}
