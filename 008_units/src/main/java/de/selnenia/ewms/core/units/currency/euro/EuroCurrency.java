/*
 * Euro currency quantity with Euro, TEuro and MEuro as its units and euro as the default-domain
 * unit; amounts aggregate by sum.
 */
package de.selnenia.ewms.core.units.currency.euro;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class EuroCurrency extends PhysicalUnit {

	public static final EuroCurrency INSTANCE = new EuroCurrency();

	public static final Euro EURO = Euro.INSTANCE;
	public static final TEuro T_EURO = TEuro.INSTANCE;
	public static final MEuro M_EURO = MEuro.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, EURO);
	}

	private EuroCurrency() {
		super("euro currency", "\u20ac", Aggregation.Sum);
	}

}
