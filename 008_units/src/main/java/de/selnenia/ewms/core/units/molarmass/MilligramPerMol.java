/*
 * Defines the single milligram-per-mol unit of MolarMass, labelled "mg/mol". Like its sibling
 * units, it is built once and then given its display text in a static block.
 */
package de.selnenia.ewms.core.units.molarmass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Milligram per mol unit of MolarMass.
 */
public class MilligramPerMol extends MeasuringUnit {
	public static final MilligramPerMol INSTANCE = new MilligramPerMol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mg/mol");
	}

	private MilligramPerMol()
	{
		super("milligram per mol", MolarMass.INSTANCE);
	}

	/**
	 * A kilogram holds 1e6 milligrams, so 0.018 kg/mol becomes 18000 mg/mol.
	 */
	@Override
	public double getFactor() {
		return 1e6;
	}

}
