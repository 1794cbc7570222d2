/*
 * Holds the single molar-mass quantity and exposes kilogram, gram and milligram per mol as
 * constants. Kilogram per mol becomes the default-domain measurement unit. Each unit's constructor
 * reads MolarMass.INSTANCE, so those singletons are tied into this class's initialisation.
 */
package de.selnenia.ewms.core.units.molarmass;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class MolarMass extends PhysicalUnit {

	public static final MolarMass INSTANCE = new MolarMass();

	public static final KilogramPerMol KILOGRAM_PER_MOL = KilogramPerMol.INSTANCE;

	public static final GramPerMol GRAM_PER_MOL = GramPerMol.INSTANCE;

	public static final MilligramPerMol MILLIGRAM_PER_MOL = MilligramPerMol.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOGRAM_PER_MOL);
	}

	private MolarMass() {
		super("molar mass",  "Mm", 
				Aggregation.Avg);
	}

}
