package de.selnenia.ewms.core.units.caloricvalue;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

/**
 * Shares the J/m³ reference with kWh/m³, so 1 kWh/m³ corresponds to 3.6 MJ/m³.
 */
public class MegajoulePerCubicMetre extends MeasuringUnit {

	public static final MegajoulePerCubicMetre INSTANCE = new MegajoulePerCubicMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "MJ/m\u00b3");
	}

	private MegajoulePerCubicMetre() {
		super("megajoule per cubic metre", CaloricValue.INSTANCE);
	}

	/**
	 * Joules per cubic metre in one MJ/m³, so 3.6e7 J/m³ reads as 36 MJ/m³.
	 */
	@Override
	public double getDivisor() {
		return 1000000d;
	}

}
