/*
 * Provides the single pascal pressure unit, labelled Pa; it keeps the inherited divisor and
 * addend, unlike every other pressure unit here.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Pascal extends MeasuringUnit {

	public static final Pascal INSTANCE = new Pascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Pa");
	}

	private Pascal() {
		super("pascal", Pressure.INSTANCE);
	}

}
