/*
 * The euro unit of the euro currency, shown with the euro sign; its SIMPLE value format is a
 * pattern with digit grouping and two fixed decimals.
 */
package de.selnenia.ewms.core.units.currency.euro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class Euro extends MeasuringUnit {

	public static final Euro INSTANCE = new Euro();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u20ac");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.00");
	}

	private Euro() {
		super("euro", EuroCurrency.INSTANCE);
	}

}
