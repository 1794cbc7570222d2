package de.selnenia.ewms.core.units.frequency;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.Messages;

public class RPM extends MeasuringUnit {

	public static final RPM INSTANCE = new RPM();

	static {
		// Display text comes from Messages rather than a literal, unlike every other unit in these
		// files.
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.frequency_RPM_DisplayUnitRpm);
	}

	private RPM() {
		super("revolutions per minute", Frequency.INSTANCE);
	}

	/**
	 * One revolution per second is 60 revolutions per minute, so 50 Hz corresponds to 3000 rpm.
	 */
	@Override
	public double getFactor() {
		return 60;
	}

}
