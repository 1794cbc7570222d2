/*
 * Defines the euro-per-cubic-metre unit of the euro-per-volume quantity, shown with one decimal.
 * It keeps the inherited factor, and the other volume-price factors are consistent with scaling
 * from it.
 */
package de.selnenia.ewms.core.units.currency.europervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerM3 extends MeasuringUnit {
	public static final EuroPerM3 INSTANCE;
	static {
		INSTANCE = new EuroPerM3();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/m\u00B3");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerM3() {
		super("euro per m\u00B3", EuroCurrencyPerVolume.INSTANCE);
	}
}
