/*
 * Singleton base "rubel" unit of RubelCurrency, shown as "₽", which RubelCurrency registers as its
 * default-domain unit.
 */
package de.selnenia.ewms.core.units.currency.rub;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class Rubel extends MeasuringUnit {

	public final static Rubel INSTANCE = new Rubel();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "₽");
		// Unlike the scaled units, this keeps two decimals; read as a DecimalFormat pattern,
		// 1234.5 gives 1,234.50.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.00");
	}

	private Rubel() {
		super("rubel", RubelCurrency.INSTANCE);
	}

}
