/*
 * Provides the single bar pressure unit, with its display text taken from the localized Messages
 * bundle and its values shown in a two-decimal grouped pattern.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class Bar extends MeasuringUnit {

	public static final Bar INSTANCE = new Bar();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Bar_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.00");
	}

	private Bar() {
		super("bar", Pressure.INSTANCE);
	}

	/**
	 * BarAbsolute and BarRelative use the same divisor and differ only in name, text and addend.
	 */
	@Override
	public double getDivisor() {
		return 100000;
	}
}
