/*
 * The single metre per square second unit of acceleration; the static block sets its simple
 * display text on the existing instance.
 */
package de.selnenia.ewms.core.units.acceleration;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MetrePerSquareSecond extends MeasuringUnit {

	public static final MetrePerSquareSecond INSTANCE = new MetrePerSquareSecond();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m/s\u00b2");
	}

	private MetrePerSquareSecond() {
		super("metre per square second", Acceleration.INSTANCE);
	}

}
