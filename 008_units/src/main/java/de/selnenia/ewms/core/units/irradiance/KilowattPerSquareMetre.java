/*
 * Defines kilowatt per square metre, an irradiance unit shown as "kW/m²", created once and tied to
 * Irradiance.INSTANCE. Its divisor of 1000 means that 850 W/m² corresponds to 0.85 kW/m².
 */
package de.selnenia.ewms.core.units.irradiance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilowattPerSquareMetre extends MeasuringUnit {

	public static final KilowattPerSquareMetre INSTANCE = new KilowattPerSquareMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kW/m\u00b2");
	}

	private KilowattPerSquareMetre() {
		super("kilowatt per square metre", Irradiance.INSTANCE);
	}

	/**
	 * One kW/m² is 1000 W/m².
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
