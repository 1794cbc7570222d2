/*
 * The mol unit of amount of substance, shown as mol; it overrides neither the factor nor the
 * divisor.
 */
package de.selnenia.ewms.core.units.amountofsubstance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Mol extends MeasuringUnit {

	public static final Mol INSTANCE = new Mol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mol");
	}

	private Mol() {
		super("mol", AmountOfSubstance.INSTANCE);
	}

}
