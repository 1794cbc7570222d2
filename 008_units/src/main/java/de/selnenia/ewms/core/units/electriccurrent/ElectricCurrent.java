package de.selnenia.ewms.core.units.electriccurrent;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ElectricCurrent extends PhysicalUnit {

	public static final ElectricCurrent INSANCE = new ElectricCurrent();

	public static final Microampere MICROAMPERE = Microampere.INSTANCE;
	public static final Milliampere MILLIAMPERE = Milliampere.INSTANCE;
	public static final Ampere AMPERE = Ampere.INSTANCE;
	public static final Kiloampere KILOAMPERE = Kiloampere.INSTANCE;

	static {
		// Runs after the field initializers, so AMPERE is already assigned when it is registered.
		INSANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, AMPERE);
	}

	private ElectricCurrent() {
		super("electric current", "I", Aggregation.Avg); //$NON-NLS-1$//$NON-NLS-2$
	}
}
