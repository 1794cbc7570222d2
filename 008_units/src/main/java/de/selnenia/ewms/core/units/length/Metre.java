/*
 * Defines the metre, a length unit shown as "m". It overrides no conversion method, and Length
 * sets it as its default unit.
 */
package de.selnenia.ewms.core.units.length;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Metre extends MeasuringUnit {

	public static final Metre INSTANCE = new Metre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m");
	}

	private Metre() {
		super("metre", Length.INSTANCE);
	}

}
