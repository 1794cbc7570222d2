/*
 * The radian unit of angle, shown as rad; it overrides no conversion, while degree scales by its
 * factor.
 */
package de.selnenia.ewms.core.units.angle;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Radian extends MeasuringUnit {

	public static final Radian INSTANCE = new Radian();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "rad");
	}

	private Radian() {
		super("radian", Angle.INSTANCE);
	}

}
