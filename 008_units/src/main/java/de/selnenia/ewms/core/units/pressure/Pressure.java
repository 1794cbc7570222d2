/*
 * Defines pressure as one shared quantity, averaged on aggregation, and exposes its twelve unit
 * singletons as constants. The default measuring unit is not fixed in code: the static block looks
 * it up by the localized Messages.Pressure_UsageDomainDefault string, so the bundle decides which
 * unit it is.
 */
package de.selnenia.ewms.core.units.pressure;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Pressure extends PhysicalUnit {

	/**
	 * Declared before the unit constants because every unit constructor reads Pressure.INSTANCE.
	 */
	public static final Pressure INSTANCE = new Pressure();

	public static final Atm ATM = Atm.INSTANCE;
	public static final Bar BAR = Bar.INSTANCE;
	public static final BarRelative BAR_RELATIVE = BarRelative.INSTANCE;
	public static final BarAbsolute BAR_ABSOLUTE = BarAbsolute.INSTANCE;
	public static final KilopondPerSqSm KILOPOND_PER_SQ_SM = KilopondPerSqSm.INSTANCE;
	public static final KilopondPerSqSmRelative KILOPOND_PER_SQ_SM_RELATIVE = KilopondPerSqSmRelative.INSTANCE;
	public static final Pascal PASCAL = Pascal.INSTANCE;
	public static final Hectopascal HECTOPASCAL = Hectopascal.INSTANCE;
	public static final Kilopascal KILOPASCAL = Kilopascal.INSTANCE;
	public static final KilopascalRelative KILOPASCAL_RELATIVE = KilopascalRelative.INSTANCE;
	public static final Megapascal MEGAPASCAL = Megapascal.INSTANCE;
	public static final MegapascalRelative MEGAPASCAL_RELATIVE = MegapascalRelative.INSTANCE;

	static {
		// This runs after all twelve unit constants are assigned, and whatever getMeasuringUnit
		// returns for the bundle text becomes the default.
		INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT,
				INSTANCE.getMeasuringUnit(Messages.Pressure_UsageDomainDefault));
	}

	private Pressure() {
		super("pressure", "p", Aggregation.Avg);
	}

}
