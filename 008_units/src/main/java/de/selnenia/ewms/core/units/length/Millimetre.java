/*
 * Defines the millimetre, a length unit shown as "mm", created once and tied to Length.INSTANCE.
 * Its factor multiplies metres, so 0.3 m corresponds to 300 mm.
 */
package de.selnenia.ewms.core.units.length;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Millimetre extends MeasuringUnit {

	public static final Millimetre INSTANCE = new Millimetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mm");
	}

	private Millimetre() {
		super("millimetre", Length.INSTANCE);
	}

	/**
	 * One metre is 1000 mm.
	 */
	@Override
	public double getFactor() {
		return 1000;
	}

}
