/*
 * Registers the quantity named "square pressure per volume per time", aggregated by last valid
 * value, with MinskyAUnitBarQQM as its only unit and as its default-domain unit.
 */
package de.selnenia.ewms.core.units.sppvpt;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class SquarePressurePerVolumePerTime extends PhysicalUnit {

	/**
	 * Must precede the alias field, since the unit constructor reads INSTANCE.
	 */
	public static final SquarePressurePerVolumePerTime INSTANCE = new SquarePressurePerVolumePerTime();
	public static final MinskyAUnitBarQQM MINSKY_A_UNIT_BAR_QQM = MinskyAUnitBarQQM.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, MINSKY_A_UNIT_BAR_QQM);
	}
	
	private SquarePressurePerVolumePerTime() {
		super("square pressure per volume per time", "MiA", Aggregation.LastValid); //$NON-NLS-1$
	}

}
