package de.selnenia.ewms.core.units.caloricvalue;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilowattHourPerCubicMetre extends MeasuringUnit {

	public static final KilowattHourPerCubicMetre INSTANCE = new KilowattHourPerCubicMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kWh/m\u00b3");
	}

	private KilowattHourPerCubicMetre() {
		super("kilowatt hour per cubic metre", CaloricValue.INSTANCE);
	}

	/**
	 * Joules per cubic metre in one kWh/m³: 1000 × 3600 = 3.6e6, so 3.6e7 J/m³ reads as 10 kWh/m³.
	 */
	@Override
	public double getDivisor() {
		// 1000 turns W into kW and 3600 is seconds per hour; their product is the whole divisor.
		return 1000d * 3600d;
	}

}
