/*
 * Registers standard volume as a summed quantity that owns four singleton units and uses cubic
 * metre for the default usage domain.
 */
package de.selnenia.ewms.core.units.standardvolume;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class StandardVolume extends PhysicalUnit {

	/**
	 * Declared before the unit aliases, whose constructors read it during this class's
	 * initialization.
	 */
	public static final StandardVolume INSTANCE = new StandardVolume();
	
	public static final CubicMetre CUBIC_METRE = CubicMetre.INSTANCE;
	public static final MillionCubicMetre MILLION_CUBIC_METRE = MillionCubicMetre.INSTANCE;
	public static final ThousandCubicMetre THOUSAND_CUBIC_METRE = ThousandCubicMetre.INSTANCE;
	public static final Liter LITER = Liter.INSTANCE;
	
	static {
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, CUBIC_METRE);
	}
	
	private StandardVolume() {
		super("standard volume", "Vn", Aggregation.Sum); //$NON-NLS-1$
	}

}
