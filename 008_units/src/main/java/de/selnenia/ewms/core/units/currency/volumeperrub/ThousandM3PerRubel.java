package de.selnenia.ewms.core.units.currency.volumeperrub;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

/**
 * Defines the single thousand-cubic-metre-per-rubel unit of VolumePerRubelCurrency. Its display
 * text comes from Messages.
 */
public class ThousandM3PerRubel extends MeasuringUnit {

	public final static ThousandM3PerRubel INSTANCE=new ThousandM3PerRubel();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.ThousandM3PerRubel_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private ThousandM3PerRubel() {
		super("thousand cubic metre per rubel",VolumePerRubelCurrency.INSTANCE);
	}

	/**
	 * Returns 1000, the thousand-cubic-metre step. M3PerRubel keeps the inherited divisor.
	 */
	@Override
	public double getDivisor() {
		return 1000;
	}
}
