/*
 * Defines the single milligram-per-cubic-metre density unit.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MilligramPerCubicMetre extends MeasuringUnit {

	public final static MilligramPerCubicMetre INSTANCE=new MilligramPerCubicMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"mg/m\u00b3"); //$NON-NLS-1$
	}

	private MilligramPerCubicMetre() {
		super("milligram pro cubic metre",Density.INSTANCE);
	}

	/**
	 * 1 kg/m³ equals 1,000,000 mg/m³, which is the largest factor in this package.
	 */
	@Override
	public double getFactor() {
		return 1000000;
	}
}
