/*
 * Defines frequency as a physical unit with symbol f and the Avg aggregation. It offers hertz and
 * revolutions per minute as constants, and a message-bundle key picks which of them is the default
 * unit.
 */
package de.selnenia.ewms.core.units.frequency;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.Messages;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Frequency extends PhysicalUnit {

	public static final Frequency INSTANCE = new Frequency();

	public static final Hertz HERTZ = Hertz.INSTANCE;
	/**
	 * Both unit constants are initialised before the static block runs, so their constructors have
	 * finished before the default unit is looked up.
	 */
	public static final RPM REVOLUTIONS_PER_MINUTE = RPM.INSTANCE;

	static {
		// The default unit is chosen by the key held in the message bundle.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,
				INSTANCE.getMeasuringUnit(Messages.frequency_Frequency_DomainMeasurmentUnit));
	}

	private Frequency() {
		super("frequency", "f", Aggregation.Avg);
	}

}
