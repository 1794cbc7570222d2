/*
 * Defines watt per square metre, an irradiance unit shown as "W/m²". It overrides no conversion
 * method, and Irradiance sets it as its default unit.
 */
package de.selnenia.ewms.core.units.irradiance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class WattPerSquareMetre extends MeasuringUnit {

	public static final WattPerSquareMetre INSTANCE = new WattPerSquareMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "W/m\u00b2");
	}

	private WattPerSquareMetre() {
		super("watt per square metre", Irradiance.INSTANCE);
	}

}
