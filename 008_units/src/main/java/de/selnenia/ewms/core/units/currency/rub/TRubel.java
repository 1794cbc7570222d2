/*
 * Singleton unit "thousand rubel" of RubelCurrency, shown as "T₽" with one decimal and a divisor
 * of 1000.
 */
package de.selnenia.ewms.core.units.currency.rub;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class TRubel extends MeasuringUnit {

	public final static TRubel INSTANCE = new TRubel();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "T₽");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private TRubel() {
		super("thousand rubel", RubelCurrency.INSTANCE);
	}

	/**
	 * A thousand times smaller than the MRubel divisor of 1000000.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}

}
