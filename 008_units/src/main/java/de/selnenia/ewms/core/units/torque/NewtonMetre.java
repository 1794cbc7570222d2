/*
 * Defines the newton metre, a torque unit shown as "N·m". It overrides no conversion method, and
 * Torque sets it as its default unit.
 */
package de.selnenia.ewms.core.units.torque;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class NewtonMetre extends MeasuringUnit {

	public static final NewtonMetre INSTANCE = new NewtonMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "N\u00b7m");
	}

	private NewtonMetre() {
		super("newton metre", Torque.INSTANCE);
	}

}
