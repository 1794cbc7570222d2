/*
 * Singleton unit "rubel per kilowatt hour" of RubelCurrencyPerEnergy, with a localized display
 * text and no value pattern or scale override of its own.
 */
package de.selnenia.ewms.core.units.currency.rubperenergy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class RubelPerKilowattHour extends MeasuringUnit {

	public final static RubelPerKilowattHour INSTANCE = new RubelPerKilowattHour(); 

	static {
		// Reading Messages here loads the NLS bundle, so the text is in place before the unit is
		// used.
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.RubelPerKilowattHour_DisplayUnit);
	}

	private RubelPerKilowattHour() {
		super("rubel per kilowatt hour", RubelCurrencyPerEnergy.INSTANCE);
	}

}
