/*
 * Defines the single gram-per-mol unit of MolarMass, shown as "g/mol".
 */
package de.selnenia.ewms.core.units.molarmass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GramPerMol extends MeasuringUnit {
	public static final GramPerMol INSTANCE = new GramPerMol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "g/mol");
	}

	private GramPerMol()
	{
		super("gram per mol", MolarMass.INSTANCE);
	}

	/**
	 * One kilogram per mol equals 1000 grams per mol. This matches MilligramPerMol's 1e6 on the
	 * same per-kg/mol scale.
	 */
	@Override
	public double getFactor() {
		return 1000;
	}
	
}
