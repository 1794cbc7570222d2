/*
 * Defines the cent-per-thousand-cubic-metres unit of the euro-per-volume quantity, shown with one
 * decimal.
 */
package de.selnenia.ewms.core.units.currency.europervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroCentPerThousandM3 extends MeasuringUnit {
	public static final EuroCentPerThousandM3 INSTANCE;
	static {
		INSTANCE = new EuroCentPerThousandM3();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Cent/10\u00B3m\u00B3");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroCentPerThousandM3() {
		super("euro cent per 10\u00B3m\u00B3", EuroCurrencyPerVolume.INSTANCE);
	}

	@Override
	public double getFactor() {
		// 100 cents per euro times 1000 cubic metres gives 100000, so 0.02 euro per m³ is 2000
		// cents per 10³m³.
		return 100000d;
	}

}
