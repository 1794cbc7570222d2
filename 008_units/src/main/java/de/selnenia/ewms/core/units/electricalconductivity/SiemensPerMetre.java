/*
 * Siemens per metre as a singleton conductivity unit; it overrides neither factor nor divisor, and
 * ElectricalConductivity makes it the default-domain unit.
 */
package de.selnenia.ewms.core.units.electricalconductivity;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class SiemensPerMetre extends MeasuringUnit {

	public static final SiemensPerMetre INSTANCE = new SiemensPerMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "S/m"); //$NON-NLS-1$
	}

	private SiemensPerMetre() {
		super("siemens per metre", ElectricalConductivity.INSANCE); //$NON-NLS-1$
	}
}
