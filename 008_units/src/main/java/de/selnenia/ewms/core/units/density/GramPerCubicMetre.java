/*
 * Defines the single gram-per-cubic-metre density unit.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GramPerCubicMetre extends MeasuringUnit {
	
	public final static GramPerCubicMetre INSTANCE=new GramPerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"g/m\u00b3"); //$NON-NLS-1$
	}
	
	private GramPerCubicMetre() {
		super("gramm pro cubic metre",Density.INSTANCE);
	}
	
	/**
	 * 1 kg/m³ equals 1000 g/m³, hence 1000.
	 */
	@Override
	public double getFactor() {
		return 1000.0;
	}
}
