/*
 * Defines the thousand-euro unit of the euro currency as one shared instance that sets its display
 * text and value format once, when the class is initialised.
 */
package de.selnenia.ewms.core.units.currency.euro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class TEuro extends MeasuringUnit {

	public static final TEuro INSTANCE = new TEuro();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "T\u20ac");
		// This is the same pattern as the million-euro unit, so both show values with one
		// fractional digit.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private TEuro() {
		super("thousand euro", EuroCurrency.INSTANCE);
	}

	/**
	 * A divisor of 1000 relative to euro: 12,300 € corresponds to 12.3 T€.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
