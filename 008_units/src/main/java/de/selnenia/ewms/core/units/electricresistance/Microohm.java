/*
 * Microohm as a singleton electric-resistance unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electricresistance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Microohm extends MeasuringUnit {

	public static final Microohm INSTANCE = new Microohm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u03bc\u03a9"); //$NON-NLS-1$
	}

	/**
	 * One ohm is 1,000,000 µΩ; smaller units use a factor, larger ones a divisor.
	 */
	public double getFactor() {
		return 1000000D;
	}

	private Microohm() {
		super("microohm", ElectricResistance.INSANCE); //$NON-NLS-1$
	}
}
