/*
 * Defines the kilogram, a mass unit shown as "kg". It overrides no conversion method, and Mass
 * sets it as its default unit.
 */
package de.selnenia.ewms.core.units.mass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilogram extends MeasuringUnit {

	public static final Kilogram INSTANCE = new Kilogram();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg");
	}

	private Kilogram() {
		super("kilogram", Mass.INSTANCE);
	}

}
