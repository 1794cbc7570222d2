/*
 * Defines the second, a time unit shown as "s". It overrides no conversion method, and Time sets
 * it as its default unit.
 */
package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Second extends MeasuringUnit {

	public static final Second INSTANCE = new Second();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "s");
	}

	private Second() {
		super("second", Time.INSTANCE);
	}

}
