/*
 * Defines the centimetre, a length unit shown as "cm", created once and tied to Length.INSTANCE.
 * Its factor multiplies metres, so 1.25 m corresponds to 125 cm.
 */
package de.selnenia.ewms.core.units.length;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Centimetre extends MeasuringUnit {

	public static final Centimetre INSTANCE = new Centimetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "cm");
	}

	private Centimetre() {
		super("centimetre", Length.INSTANCE);
	}

	/**
	 * One metre is 100 cm.
	 */
	@Override
	public double getFactor() {
		return 100;
	}

}
