/*
 * Defines the single tonne-per-cubic-metre density unit.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class TonnePerCubicMetre extends MeasuringUnit {
	
	public final static TonnePerCubicMetre INSTANCE=new TonnePerCubicMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"t/m\u00b3"); //$NON-NLS-1$
	}

	private TonnePerCubicMetre() {
		super("tonne per cubic metre",Density.INSTANCE);
	}
	
	/**
	 * 1 kg/m³ is only 0.001 t/m³. This unit therefore overrides the divisor, set to 1000, rather
	 * than the factor.
	 */
	@Override
	public double getDivisor() {
		return 1000.0;
	}
	
}
