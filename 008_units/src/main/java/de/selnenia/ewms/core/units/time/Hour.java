package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Divides a second value, so 900 s corresponds to 0.25 h.
 */
public class Hour extends MeasuringUnit {

	public static final Hour INSTANCE = new Hour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "h");
	}

	private Hour() {
		super("hour", Time.INSTANCE);
	}

	/**
	 * One hour is 3600 s, so 5400 s corresponds to 1.5 h.
	 */
	@Override
	public double getDivisor() {
		return 3600;
	}

}
