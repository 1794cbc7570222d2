/*
 * Milliohm as a singleton electric-resistance unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electricresistance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Milliohm extends MeasuringUnit {

	public static final Milliohm INSTANCE = new Milliohm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m\u03a9"); //$NON-NLS-1$
	}

	/**
	 * One ohm is 1000 mΩ; expressed as a factor, like the other sub-ohm unit.
	 */
	public double getFactor() {
		return 1000D;
	}

	private Milliohm() {
		super("milliohm", ElectricResistance.INSANCE); //$NON-NLS-1$
	}
}
