/*
 * Defines the single kilogram-per-second unit of MassPerTime, shown as "kg/s".
 */
package de.selnenia.ewms.core.units.masspertime;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilogramPerSecond extends MeasuringUnit {
	public static final KilogramPerSecond INSTANCE = new KilogramPerSecond();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg/s");
	}

	/**
	 * This unit does not override getFactor and so keeps the one from MeasuringUnit. Each other
	 * mass-flow factor here (1e3, 3600, 86400, 3.6) counts its unit per one kg/s.
	 */
	private KilogramPerSecond() {
		super("kilogram per second", MassPerTime.INSTANCE);
	}

}
