/*
 * Microsiemens per centimetre as a singleton electrical-conductivity measuring unit with its
 * simple display text.
 */
package de.selnenia.ewms.core.units.electricalconductivity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MicrosiemensPerCentimetre extends MeasuringUnit {

	public static final MicrosiemensPerCentimetre INSTANCE = new MicrosiemensPerCentimetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "\u03bcS/cm"); //$NON-NLS-1$
	}

	/**
	 * Matches 1 S/m = 10,000 µS/cm; as with the other small units here, the factor is overridden
	 * rather than the divisor.
	 */
	public double getFactor() {
		return 10000;
	}

	private MicrosiemensPerCentimetre() {
		super("microsiemens per centimetre", ElectricalConductivity.INSANCE); //$NON-NLS-1$
	}
}
