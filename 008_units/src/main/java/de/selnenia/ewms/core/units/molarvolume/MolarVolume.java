/*
 * Holds the molar-volume quantity and exposes its cubic-metre and cubic-centimetre per-mol units
 * as constants. The cubic-metre unit, held in CUBIC_METRE, becomes the measurement unit for the
 * default usage domain. Each unit's constructor reads MolarVolume.INSTANCE during class
 * initialisation.
 */
package de.selnenia.ewms.core.units.molarvolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

/**
 * Singleton molar volume quantity. Like density, it is averaged when aggregated.
 */
public class MolarVolume extends PhysicalUnit {

	public static final MolarVolume INSTANCE = new MolarVolume();

	public static final CubicMetrePerMol CUBIC_METRE = CubicMetrePerMol.INSTANCE;
	public static final CubicCentimetrePerMol CUBIC_CENTIMETRE_PER_MOL = CubicCentimetrePerMol.INSTANCE;

	static {
		// This registration needs the static block to come after the INSTANCE and CUBIC_METRE
		// fields. Java runs them in textual order, so both fields are assigned before the block
		// runs.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, CUBIC_METRE);
	}

	private MolarVolume() {
		super("molar volume",  "Vm", Aggregation.Avg);
	}

}
