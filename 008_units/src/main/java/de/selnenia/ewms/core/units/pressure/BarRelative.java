/*
 * Provides the single relative-bar pressure unit, which shares Bar's divisor and value format and
 * adds a negative addend.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class BarRelative extends MeasuringUnit {

	public static final BarRelative INSTANCE = new BarRelative();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.BarRelative_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.00");
	}

	private BarRelative() {
		super("bar relative", Pressure.INSTANCE);
	}

	@Override
	public double getDivisor() {
		return 100000;
	}

	/**
	 * 1.01325 is Atm's divisor 101325 over this divisor 100000, so the offset equals one standard
	 * atmosphere in bar.
	 */
	@Override
	public double getAddend() {
		return -1.01325;
	}
}
