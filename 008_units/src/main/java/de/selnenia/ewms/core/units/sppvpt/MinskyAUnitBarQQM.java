/*
 * Defines the one measuring unit of SquarePressurePerVolumePerTime as a singleton. Its display
 * text is set in the static block after the private constructor has linked it to that quantity.
 */
package de.selnenia.ewms.core.units.sppvpt;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MinskyAUnitBarQQM extends MeasuringUnit {

	public static final MinskyAUnitBarQQM INSTANCE = new MinskyAUnitBarQQM();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				"bar\u00b2/(10\u00b3m\u00b3/h)"); //$NON-NLS-1$
	}
	
	private MinskyAUnitBarQQM() {
		super("minsky_a_unit_bar_qqm", SquarePressurePerVolumePerTime.INSTANCE); //$NON-NLS-1$
	}
	
}
