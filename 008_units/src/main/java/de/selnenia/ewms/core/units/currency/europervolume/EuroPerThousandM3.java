/*
 * Defines the euro-per-thousand-cubic-metres unit of the euro-per-volume quantity, shown with one
 * decimal.
 */
package de.selnenia.ewms.core.units.currency.europervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroPerThousandM3 extends MeasuringUnit {
	public static final EuroPerThousandM3 INSTANCE;
	static {
		INSTANCE = new EuroPerThousandM3();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "€/10\u00B3m\u00B3");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroPerThousandM3() {
		super("euro per 10\u00B3m\u00B3", EuroCurrencyPerVolume.INSTANCE);
	}

	@Override
	public double getFactor() {
		// The price covers 1000 cubic metres, so 0.5 euro per m³ is 500 euros per 10³m³.
		return 1000d;
	}

}
