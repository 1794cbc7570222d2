/*
 * Defines the gram, a mass unit shown as "g", tied to Mass.INSTANCE. Its factor multiplies
 * kilograms, so 0.25 kg corresponds to 250 g.
 */
package de.selnenia.ewms.core.units.mass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Gram extends MeasuringUnit {

	public static final Gram INSTANCE = new Gram();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "g");
	}

	private Gram() {
		super("gram", Mass.INSTANCE);
	}

	/**
	 * One kilogram is 1000 g.
	 */
	@Override
	public double getFactor() {
		return 1000;
	}

}
