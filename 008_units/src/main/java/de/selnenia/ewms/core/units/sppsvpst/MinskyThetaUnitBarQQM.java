/*
 * Defines a second singleton unit of SquarePressurePerSquareVolumePerSquareTime with the same
 * display text as MinskyBUnitBarQQM. It is exposed as an alias but not chosen as the
 * default-domain unit.
 */
package de.selnenia.ewms.core.units.sppsvpst;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MinskyThetaUnitBarQQM extends MeasuringUnit {

	public static final MinskyThetaUnitBarQQM INSTANCE = new MinskyThetaUnitBarQQM();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,
				"(bar/(10\u00b3m\u00b3/h))\u00b2"); //$NON-NLS-1$
	}
	
	private MinskyThetaUnitBarQQM() {
		super("minsky_theta_unit_bar_qqm", SquarePressurePerSquareVolumePerSquareTime.INSTANCE); //$NON-NLS-1$
	}
	
}
