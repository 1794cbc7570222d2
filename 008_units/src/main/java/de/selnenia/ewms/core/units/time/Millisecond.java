/*
 * Defines the millisecond, a time unit shown as "ms", tied to Time.INSTANCE. Its factor multiplies
 * seconds, so 2.5 s corresponds to 2500 ms.
 */
package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Millisecond extends MeasuringUnit {

	public static final Millisecond INSTANCE = new Millisecond();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "ms");
	}

	private Millisecond() {
		super("millisecond", Time.INSTANCE);
	}

	/**
	 * One second is 1000 ms.
	 */
	@Override
	public double getFactor() {
		return 1000;
	}

}
