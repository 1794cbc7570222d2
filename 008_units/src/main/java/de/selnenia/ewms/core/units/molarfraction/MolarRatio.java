package de.selnenia.ewms.core.units.molarfraction;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Defines the single molar-ratio unit of MolarFraction.
 */
public class MolarRatio extends MeasuringUnit {
	public static final MolarRatio INSTANCE = new MolarRatio();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
	}

	/**
	 * This unit does not override getFactor and so keeps MeasuringUnit's factor. MolePercent's
	 * factor of 100 is counted against this unit.
	 */
	private MolarRatio()
	{
		super("molar ratio",  MolarFraction.INSTANCE);
	}

}
