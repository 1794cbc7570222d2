/*
 * Defines the cent-per-cubic-metre unit of the euro-per-volume quantity, which is its
 * default-domain unit, shown with one decimal.
 */
package de.selnenia.ewms.core.units.currency.europervolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class EuroCentPerM3 extends MeasuringUnit {
	public static final EuroCentPerM3 INSTANCE;
	static {
		INSTANCE = new EuroCentPerM3();
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "Cent/m\u00B3");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private EuroCentPerM3() {
		super("euro cent per m\u00B3", EuroCurrencyPerVolume.INSTANCE);
	}

	@Override
	public double getFactor() {
		// This is 100 times the euro-per-cubic-metre value; that sibling unit keeps the inherited
		// factor.
		return 100d;
	}

}
