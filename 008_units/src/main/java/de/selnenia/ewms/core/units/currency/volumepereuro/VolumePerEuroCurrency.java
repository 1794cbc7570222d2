/*
 * Creates the single volume-per-euro quantity and exposes its four measuring units as constants.
 * The static block picks the default-domain unit.
 */
package de.selnenia.ewms.core.units.currency.volumepereuro;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Währungseinheit Volumen pro Euro
 */
public class VolumePerEuroCurrency  extends PhysicalUnit {
	
	/**
	 * INSTANCE is declared before the unit constants. When initialisation starts here, each unit
	 * constructor then reads a non-null parent.
	 */
	public final static VolumePerEuroCurrency INSTANCE=new VolumePerEuroCurrency();

	public final static M3PerEuroCent EURO_CENT_PER_M3 = M3PerEuroCent.INSTANCE;
	public final static ThousandM3PerEuroCent EURO_CENT_PER_THOUSAND_M3 = ThousandM3PerEuroCent.INSTANCE;
	
	public final static M3PerEuro EURO_PER_M3 = M3PerEuro.INSTANCE;
	public final static ThousandM3PerEuro EURO_PER_THOUSAND_M3 = ThousandM3PerEuro.INSTANCE;
	
	static {
		// Runs after all static fields are set, so the default domain gets the already-created
		// cent unit.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,EURO_CENT_PER_M3);
	}
	
	
	private VolumePerEuroCurrency() {
		super("volume per euro currency","V/\u20AC",Aggregation.Avg);

	}
	
}
