/*
 * Registers specific volume as an averaged physical quantity whose default-domain unit is cubic
 * metre per kilogram.
 */
package de.selnenia.ewms.core.units.specificvolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class SpecificVolume extends PhysicalUnit {

	/**
	 * Declared before the alias, so it is already set when the unit constructor reads it during
	 * this class's initialization.
	 */
	public static final SpecificVolume INSTANCE = new SpecificVolume();
	public static final CubicMetrePerKilogram CUBIC_METRE_PER_KILOGRAM = CubicMetrePerKilogram.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, CUBIC_METRE_PER_KILOGRAM);
	}
	
	private SpecificVolume() {
		super("specific volume", "\u03bd", Aggregation.Avg); //$NON-NLS-1$
	}

}
