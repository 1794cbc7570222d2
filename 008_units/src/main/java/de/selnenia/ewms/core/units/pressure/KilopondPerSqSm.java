/*
 * Provides the single kilopond-per-square-centimetre pressure unit, with a localized label and the
 * same two-decimal grouped value format as the bar units.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class KilopondPerSqSm extends MeasuringUnit {

	public static final KilopondPerSqSm INSTANCE = new KilopondPerSqSm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KilopondPerSqSm_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.00");
	}

	private KilopondPerSqSm() {
		super("kilopond per square centimetre", Pressure.INSTANCE);
	}

	/**
	 * KilopondPerSqSmRelative shares this divisor and computes its addend from it.
	 */
	@Override
	public double getDivisor() {
		return 98066.5;
	}

}
