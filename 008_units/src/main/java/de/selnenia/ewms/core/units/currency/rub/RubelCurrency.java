/*
 * Physical quantity "rubel currency" that groups the rubel, "thousand rubel" and "million rubel"
 * units, sums values when aggregating, and uses the rubel unit by default.
 */
package de.selnenia.ewms.core.units.currency.rub;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class RubelCurrency extends PhysicalUnit {

	/**
	 * Declared before the unit fields, so a unit constructor started from this class reads an
	 * INSTANCE that is already set.
	 */
	public final static RubelCurrency INSTANCE = new RubelCurrency();

	public final static Rubel RUBEL = Rubel.INSTANCE;
	public final static TRubel T_RUBEL = TRubel.INSTANCE;
	public final static MRubel M_RUBEL = MRubel.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, RUBEL);
	}

	private RubelCurrency() {
		super("rubel currency", "₽", Aggregation.Sum);
	}
}
