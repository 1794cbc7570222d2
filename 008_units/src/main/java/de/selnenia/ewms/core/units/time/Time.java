/*
 * Defines time as a physical unit with symbol t. It offers five units from millisecond to day as
 * constants, and second is the default unit.
 */
package de.selnenia.ewms.core.units.time;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Time extends PhysicalUnit {

	public static final Time INSTANCE = new Time();

	public static final Millisecond MILLISECOND = Millisecond.INSTANCE;
	public static final Second SECOND = Second.INSTANCE;
	public static final Minute MINUTE = Minute.INSTANCE;
	public static final Hour HOUR = Hour.INSTANCE;
	public static final Day DAY = Day.INSTANCE;

	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, SECOND);
	}

	private Time() {
		// Time uses Aggregation.Sum, as mass does, instead of the Avg used by the other quantities
		// here.
		super("time", "t", Aggregation.Sum);
	}

}
