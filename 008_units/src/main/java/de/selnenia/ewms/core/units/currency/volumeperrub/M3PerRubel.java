/*
 * Defines the single cubic-metre-per-rubel unit of VolumePerRubelCurrency. Its display text comes
 * from the localised Messages bundle, not from a literal.
 */
package de.selnenia.ewms.core.units.currency.volumeperrub;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;

public class M3PerRubel extends MeasuringUnit {

	public final static M3PerRubel INSTANCE=new M3PerRubel();

	static {
		// Messages is filled when its own class initialises, so the field holds its bundle value
		// when it is read here.
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.M3PerRubel_DisplayUnit);
		INSTANCE.putValueFormat(MeasuringUnitFormats.SIMPLE, "###,###,###,###,##0.0");
	}

	private M3PerRubel() {
		super("cubic metre euro rubel",VolumePerRubelCurrency.INSTANCE);
	}
}
