/*
 * Singleton unit "million rubel" belonging to RubelCurrency, shown as "M₽" with a grouped
 * one-decimal pattern and a divisor of 1000000.
 */
package de.selnenia.ewms.core.units.currency.rub;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class MRubel extends MeasuringUnit {

	public final static MRubel INSTANCE = new MRubel();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "M₽");
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE,
				"###,###,###,###,##0.0");
	}

	private MRubel() {
		super("million rubel", RubelCurrency.INSTANCE);
	}

	/**
	 * Overrides the inherited divisor; TRubel uses 1000, while Rubel keeps the inherited value.
	 */
	@Override
	public double getDivisor() {
		return 1000000;
	}

}
