/*
 * Defines the single kilogram-per-kWh unit of MassPerEnergy. Once the instance exists, the static
 * block gives it the "kg/kWh" simple display text and a value format that groups digits and always
 * shows three decimals.
 */
package de.selnenia.ewms.core.units.massperenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class KilogramPerKwh extends MeasuringUnit {
	public static final KilogramPerKwh INSTANCE = new KilogramPerKwh();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kg/kWh");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,"###,###,###,##0.000");
	}

	private KilogramPerKwh() {
		super("kilogram per kWh", MassPerEnergy.INSTANCE);
	}

}
