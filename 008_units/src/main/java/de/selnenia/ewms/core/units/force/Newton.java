/*
 * Defines the newton, a force unit shown as "N". It overrides no conversion method, and Force sets
 * it as its default unit.
 */
package de.selnenia.ewms.core.units.force;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Newton extends MeasuringUnit {

	public static final Newton INSTANCE = new Newton();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "N");
	}

	private Newton() {
		super("newton", Force.INSTANCE);
	}

}
