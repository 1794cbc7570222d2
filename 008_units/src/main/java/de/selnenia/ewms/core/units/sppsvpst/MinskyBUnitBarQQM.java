/*
 * Defines the default-domain measuring unit of SquarePressurePerSquareVolumePerSquareTime as a
 * singleton. Its display text equals that of MinskyThetaUnitBarQQM, so only the internal name
 * tells the two apart.
 */
package de.selnenia.ewms.core.units.sppsvpst;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MinskyBUnitBarQQM extends MeasuringUnit {

	public static final MinskyBUnitBarQQM INSTANCE = new MinskyBUnitBarQQM();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				"(bar/(10\u00b3m\u00b3/h))\u00b2"); //$NON-NLS-1$
	}
	
	private MinskyBUnitBarQQM() {
		super("minsky_b_unit_bar_qqm", SquarePressurePerSquareVolumePerSquareTime.INSTANCE); //$NON-NLS-1$
	}
	
}
