/*
 * Provides the single kilowatt-per-kilogram unit of power per mass, labelled kW/kg.
 */
package de.selnenia.ewms.core.units.powerpermass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilowattPerKilogram extends MeasuringUnit{
	public static final KilowattPerKilogram INSTANCE = new KilowattPerKilogram();
	static{
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kW/kg");
	}

	private KilowattPerKilogram() {
		super("kilo watt per kilogram", PowerPerMass.INSTANCE);
	}

	/**
	 * The factor of 1000 is the step from watt to kilowatt, and the sibling WattPerKilogram keeps
	 * the inherited divisor.
	 */
	public double getDivisor() {
		return 1000d;
	}
}
