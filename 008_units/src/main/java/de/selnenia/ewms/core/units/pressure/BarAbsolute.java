/*
 * Provides the single bar-absolute pressure unit, which matches Bar in divisor and value format
 * and differs only in name and localized display text.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class BarAbsolute extends MeasuringUnit {

	public static final BarAbsolute INSTANCE = new BarAbsolute();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.BarAbsolute_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.00");
	}

	private BarAbsolute() {
		super("bar absolute", Pressure.INSTANCE);
	}

	/**
	 * Unlike BarRelative, this unit overrides no addend.
	 */
	@Override
	public double getDivisor() {
		return 100000;
	}

}
