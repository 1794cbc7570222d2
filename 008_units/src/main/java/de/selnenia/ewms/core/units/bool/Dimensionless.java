/*
 * The single dimensionless unit of the boolean quantity; its simple display text is set to the
 * empty string.
 */
package de.selnenia.ewms.core.units.bool;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Dimensionless extends MeasuringUnit {

	public static final Dimensionless INSTANCE = new Dimensionless();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
	}

	private Dimensionless() {
		super("dimensionless", Boolean.INSTANCE);
	}

}
