/*
 * Defines the single kilogram-per-day unit of MassPerTime, with a "kg/d" label and a value format
 * that shows whole numbers only.
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class KilogramPerDay extends MeasuringUnit {
	private KilogramPerDay() {
		super("kilogram per day", MassPerTime.INSTANCE);
	}

	/**
	 * INSTANCE comes after the constructor but before the static block. Java runs static
	 * initialisers in textual order, so the block always finds a non-null instance.
	 */
	public static final KilogramPerDay INSTANCE = new KilogramPerDay();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg/d");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,"###,###,###,##0");
	}

	/**
	 * 86400 is the number of seconds in a day, so a steady 1 kg/s adds up to 86400 kg per day.
	 */
	@Override
	public double getFactor() {
		return 86400;
	}

}
