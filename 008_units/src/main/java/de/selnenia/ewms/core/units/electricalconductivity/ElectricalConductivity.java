/*
 * Defines electrical conductivity as one shared PhysicalUnit with averaging aggregation, exposes
 * its two measuring units and makes siemens per metre the default-domain unit.
 */
package de.selnenia.ewms.core.units.electricalconductivity;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ElectricalConductivity extends PhysicalUnit {

	/**
	 * Declared before the unit constants, so when initialization starts here the unit constructors
	 * find it already set.
	 */
	public static final ElectricalConductivity INSANCE = new ElectricalConductivity();

	public static final MicrosiemensPerCentimetre MICROSIEMENS_PER_CENTIMETRE = MicrosiemensPerCentimetre.INSTANCE;
	public static final SiemensPerMetre SIEMENS_PER_METRE = SiemensPerMetre.INSTANCE;

	static {
		INSANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, SIEMENS_PER_METRE);
	}

	private ElectricalConductivity() {
		super("electrical conductivity", "\u03c3", Aggregation.Avg); //$NON-NLS-1$//$NON-NLS-2$
	}
}
