/*
 * Defines the tonne, a mass unit shown as "t", tied to Mass.INSTANCE. Its divisor of 1000 means
 * that 2500 kg corresponds to 2.5 t.
 */
package de.selnenia.ewms.core.units.mass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Tonne extends MeasuringUnit {

	public static final Tonne INSTANCE = new Tonne();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "t");
	}

	private Tonne() {
		super("tonne", Mass.INSTANCE);
	}

	/**
	 * One tonne is 1000 kg.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
