/*
 * Defines the minute, a time unit shown as "min", tied to Time.INSTANCE. Its divisor of 60 means
 * that 90 s corresponds to 1.5 min.
 */
package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Minute extends MeasuringUnit {

	public static final Minute INSTANCE = new Minute();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "min");
	}

	private Minute() {
		super("minute", Time.INSTANCE);
	}

	/**
	 * One minute is 60 s.
	 */
	@Override
	public double getDivisor() {
		return 60;
	}

}
