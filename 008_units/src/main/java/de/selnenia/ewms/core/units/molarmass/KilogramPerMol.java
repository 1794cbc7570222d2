/*
 * Defines the single kilogram-per-mol unit of MolarMass, shown as "kg/mol".
 */
package de.selnenia.ewms.core.units.molarmass;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilogramPerMol extends MeasuringUnit {
	public static final KilogramPerMol INSTANCE = new KilogramPerMol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg/mol");
	}

	/**
	 * This unit has no getFactor override. The gram and milligram factors, 1000 and 1e6, count
	 * their units per one kg/mol.
	 */
	private KilogramPerMol() {
		super("kilogram per mol", MolarMass.INSTANCE);
	}

}
