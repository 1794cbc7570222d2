/*
 * Creates the single density quantity, ρ, which is averaged when aggregated. It exposes seven
 * measuring units. GramPerLitre and KilogramPerCubicMetre keep the inherited scaling. The other
 * units override getFactor, and TonnePerCubicMetre overrides getDivisor.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Density  extends PhysicalUnit {
	
	/**
	 * Declared before the unit constants, so each unit constructor that runs during this class's
	 * initialisation reads a non-null Density.
	 */
	public final static Density INSTANCE=new Density();
	
	public final static KilogramPerCubicMetre KILOGRAMM_PER_CUBIC_METRE = KilogramPerCubicMetre.INSTANCE;
	public final static GramPerCubicMetre GRAMM_PER_CUBIC_METRE = GramPerCubicMetre.INSTANCE;
	public final static GramPerLitre GRAMM_PER_LITRE = GramPerLitre.INSTANCE;
	public final static KilogramPerThousandCubicMetre KILOGRAMM_PER_THOUSAND_CUBIC_METRE = KilogramPerThousandCubicMetre.INSTANCE;
	public final static MilligramPerCubicMetre MILLIGRAMM_PER_CUBIC_METRE = MilligramPerCubicMetre.INSTANCE;
	public final static MilligramPerLitre MILLIGRAMM_PER_LITRE = MilligramPerLitre.INSTANCE;
	public final static TonnePerCubicMetre TONNE_PER_CUBIC_METRE = TonnePerCubicMetre.INSTANCE;
	
	static {
		// kg/m³ is the default-domain unit. Each override's numbers match how many of that unit
		// make one kg/m³.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,KILOGRAMM_PER_CUBIC_METRE);
	}
	
	private Density() {
		super("density","\u03C1",Aggregation.Avg);

	}
	
}
