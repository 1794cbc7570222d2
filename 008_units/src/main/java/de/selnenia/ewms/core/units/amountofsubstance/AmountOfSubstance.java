/*
 * Physical quantity amount of substance, symbol n, with mol and kilomol as its units and mol as
 * the default-domain unit; its values aggregate by sum.
 */
package de.selnenia.ewms.core.units.amountofsubstance;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class AmountOfSubstance extends PhysicalUnit {

	public static final AmountOfSubstance INSTANCE = new AmountOfSubstance();

	public static final Mol MOL = Mol.INSTANCE;
	public static final Kilomol KILOMOL = Kilomol.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, MOL);
	}

	private AmountOfSubstance() {
		super("amount of substance", "n", Aggregation.Sum);
	}

}
