package de.selnenia.ewms.core.units.molarfraction;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Defines the single mole-percent unit of MolarFraction, shown as "mol%".
 */
public class MolePercent extends MeasuringUnit {
	public static final MolePercent INSTANCE = new MolePercent();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "mol%");
	}

	private MolePercent() {
		super("mole percent", MolarFraction.INSTANCE);
	}

	/**
	 * 100 mole percent make a molar ratio of one, so a ratio of 0.05 corresponds to 5 mol%.
	 */
	@Override
	public double getFactor() {
		return 100;
	}

}
