/*
 * Defines the million-euro unit of the euro currency as one shared instance that sets its display
 * text and value format once, when the class is initialised.
 */
package de.selnenia.ewms.core.units.currency.euro;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class MEuro extends MeasuringUnit {

	public static final MEuro INSTANCE = new MEuro();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "M\u20ac");
		// The pattern groups the integer digits and keeps at least one digit before the point and
		// one after it.
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private MEuro() {
		super("million euro", EuroCurrency.INSTANCE);
	}

	/**
	 * A divisor of 1,000,000 relative to euro: 2,500,000 € corresponds to 2.5 M€.
	 */
	@Override
	public double getDivisor() {
		return 1000000;
	}

}
