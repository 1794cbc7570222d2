/*
 * Creates the single volume-per-rubel quantity, exposes its two units and makes the
 * per-cubic-metre unit the default.
 */
package de.selnenia.ewms.core.units.currency.volumeperrub;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Währungseinheit Volumen pro Rubel
 */
public class VolumePerRubelCurrency  extends PhysicalUnit {

	/**
	 * INSTANCE comes first, so unit classes initialised from here receive a non-null parent.
	 */
	public final static VolumePerRubelCurrency INSTANCE=new VolumePerRubelCurrency();

	public final static M3PerRubel RUBEL_PER_M3 = de.selnenia.ewms.core.units.currency.volumeperrub.M3PerRubel.INSTANCE;
	public final static ThousandM3PerRubel EURO_PER_THOUSAND_M3 = ThousandM3PerRubel.INSTANCE;
	

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,RUBEL_PER_M3);
	}


	private VolumePerRubelCurrency() {
		super("volume per rubel currency","V/\u20BD",Aggregation.Avg);

	}

}
