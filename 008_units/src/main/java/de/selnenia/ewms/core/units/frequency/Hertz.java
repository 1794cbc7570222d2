/*
 * Defines the hertz, a frequency unit shown as "Hz". It overrides no conversion method, and it is
 * created once and tied to Frequency.INSTANCE.
 */
package de.selnenia.ewms.core.units.frequency;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Hertz extends MeasuringUnit {

	public static final Hertz INSTANCE = new Hertz();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Hz");
	}

	private Hertz() {
		super("hertz", Frequency.INSTANCE);
	}

}
