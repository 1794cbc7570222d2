/*
 * Defines the single gram-per-second unit of MassPerTime, shown as "g/s".
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GramPerSecond extends MeasuringUnit {
	public static final GramPerSecond INSTANCE = new GramPerSecond();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "g/s");
	}

	private GramPerSecond()
	{
		super("gram per second", MassPerTime.INSTANCE);
	}

	/**
	 * One kilogram per second is 1000 grams per second, so this factor uses the same per-kg/s
	 * scale as the 3600 of kg/h and the 3.6 of t/h.
	 */
	@Override
	public double getFactor() {
		return 1e3;
	}

}
