/*
 * Registers the physical quantity named "square(pressure per volume per time)", aggregated by last
 * valid value. It owns two singleton units and picks MINSKY_B_UNIT_BAR_QQM for the default usage
 * domain.
 */
package de.selnenia.ewms.core.units.sppsvpst;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class SquarePressurePerSquareVolumePerSquareTime extends PhysicalUnit {

	/**
	 * Declared ahead of the unit aliases, whose constructors read it while this class initializes.
	 */
	public static final SquarePressurePerSquareVolumePerSquareTime INSTANCE = new SquarePressurePerSquareVolumePerSquareTime();
	public static final MinskyBUnitBarQQM MINSKY_B_UNIT_BAR_QQM = MinskyBUnitBarQQM.INSTANCE;
	public static final MinskyThetaUnitBarQQM MINSKY_THETA_UNIT_BAR_QQM = MinskyThetaUnitBarQQM.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, MINSKY_B_UNIT_BAR_QQM);
	}
	
	private SquarePressurePerSquareVolumePerSquareTime() {
		super("square(pressure per volume per time)", "MiB\u0398", Aggregation.LastValid); //$NON-NLS-1$
	}

}
