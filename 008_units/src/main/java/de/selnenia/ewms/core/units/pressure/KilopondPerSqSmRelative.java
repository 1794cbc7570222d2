/*
 * Provides the single relative kilopond-per-square-centimetre pressure unit, with the absolute
 * unit's divisor and format plus a negative addend.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class KilopondPerSqSmRelative extends MeasuringUnit {

	public static final KilopondPerSqSmRelative INSTANCE = new KilopondPerSqSmRelative();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KilopondPerSqSmRelative_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,##0.00");
	}

	private KilopondPerSqSmRelative() {
		super("kilopond per square centimetre relative", Pressure.INSTANCE);
	}

	@Override
	public double getDivisor() {
		return 98066.5;
	}

	/**
	 * 101325 / 98066.5 ≈ 1.0332274528, which is Atm's divisor in this unit's scale; changing
	 * either divisor means recomputing this value.
	 */
	@Override
	public double getAddend() {
		return -1.03322745279989;
	}

}
