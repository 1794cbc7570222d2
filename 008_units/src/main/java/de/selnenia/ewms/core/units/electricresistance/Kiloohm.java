/*
 * Kiloohm as a singleton electric-resistance unit with its simple display text.
 */
package de.selnenia.ewms.core.units.electricresistance;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kiloohm extends MeasuringUnit {

	public static final Kiloohm INSTANCE = new Kiloohm();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "k\u03a9"); //$NON-NLS-1$
	}

	/**
	 * Divisor for the larger unit: 1 kΩ = 1000 Ω.
	 */
	public double getDivisor() {
		return 1000D;
	}

	private Kiloohm() {
		super("kiloohm", ElectricResistance.INSANCE); //$NON-NLS-1$
	}
}
