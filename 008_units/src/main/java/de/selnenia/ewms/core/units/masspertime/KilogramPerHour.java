/*
 * Defines the single kilogram-per-hour unit of MassPerTime, shown as "kg/h" with a whole-number
 * value format.
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class KilogramPerHour extends MeasuringUnit {
	private KilogramPerHour() {
		super("kilogram per hour", MassPerTime.INSTANCE);
	}

	public static final KilogramPerHour INSTANCE = new KilogramPerHour();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg/h");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,"###,###,###,##0");
	}

	/**
	 * 3600 is the number of seconds in an hour, so 1 kg/s equals 3600 kg/h. MassPerTime picks this
	 * unit for the default domain.
	 */
	@Override
	public double getFactor() {
		return 3600;
	}

}
