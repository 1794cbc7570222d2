package de.selnenia.ewms.core.units.temperature;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * 293.15 K gives 293.15 × 1.8 = 527.67, and 527.67 − 459.67 = 68 °F.
 */
public class DegreeFahrenheit extends MeasuringUnit {

	public static final DegreeFahrenheit INSTANCE = new DegreeFahrenheit();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u00b0F");
	}

	private DegreeFahrenheit() {
		super("degree fahrenheit", Temperature.INSTANCE);
	}

	/**
	 * One kelvin is 1.8 °F wide.
	 */
	@Override
	public double getFactor() {
		return 1.8;
	}

	/**
	 * Absolute zero lies at -459.67 °F, so 273.15 K corresponds to 32 °F.
	 */
	@Override
	public double getAddend() {
		return -459.67;
	}

}
