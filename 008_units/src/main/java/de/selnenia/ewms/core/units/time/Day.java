/*
 * Defines the day, a time unit shown as "d", tied to Time.INSTANCE. Its divisor is in seconds, so
 * 172800 s corresponds to 2 d.
 */
package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Day extends MeasuringUnit {

	public static final Day INSTANCE = new Day();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "d");
	}

	private Day() {
		super("day", Time.INSTANCE);
	}

	/**
	 * One day is 24 × 3600 = 86400 s, so 43,200,000 ms corresponds to 0.5 d.
	 */
	@Override
	public double getDivisor() {
		return 86400;
	}

}
