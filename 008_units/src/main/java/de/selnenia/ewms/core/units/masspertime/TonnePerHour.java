/*
 * Defines the single tonne-per-hour unit of MassPerTime, shown as "t/h".
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class TonnePerHour extends MeasuringUnit {
	public static final TonnePerHour INSTANCE = new TonnePerHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "t/h");
	}

	private TonnePerHour()
	{
		super("tonne per hour", MassPerTime.INSTANCE);
	}

	/**
	 * 1 kg/s is 3600 kg/h, which is 3.6 t/h because a tonne is 1000 kg.
	 */
	@Override
	public double getFactor() {
		return 3.6;
	}

}
