/*
 * The kilomol unit of amount of substance, shown as kmol; its divisor of 1000 scales values
 * against mol.
 */
package de.selnenia.ewms.core.units.amountofsubstance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilomol extends MeasuringUnit {

	public static final Kilomol INSTANCE = new Kilomol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kmol");
	}

	private Kilomol() {
		super("kilomol", AmountOfSubstance.INSTANCE);
	}

	/**
	 * One kilomol is 1000 mol, so 2500 mol corresponds to 2.5 kmol.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
