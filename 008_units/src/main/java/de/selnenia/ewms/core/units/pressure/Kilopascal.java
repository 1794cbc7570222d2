/*
 * Provides the single kilopascal pressure unit, labelled from the localized Messages bundle and
 * with no custom value format.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilopascal extends MeasuringUnit {

	public static final Kilopascal INSTANCE = new Kilopascal();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Kilopascal_DisplayUnit);
	}

	private Kilopascal() {
		super("kilopascal", Pressure.INSTANCE);
	}

	/**
	 * KilopascalRelative uses this same divisor.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
