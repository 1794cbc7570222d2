/*
 * Provides the single dimensionless ratio unit that belongs to the power factor quantity.
 */
package de.selnenia.ewms.core.units.powerfactor;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Ratio extends MeasuringUnit{
	public static final Ratio INSTANCE = new Ratio();

	static{
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
	}

	private Ratio() {
		// Reads PowerFactor.INSANCE, so that field must be set first.
		super("ratio", PowerFactor.INSANCE);
	}}
