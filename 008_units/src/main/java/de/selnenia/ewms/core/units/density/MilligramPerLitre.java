/*
 * Defines the single milligram-per-litre density unit.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MilligramPerLitre extends MeasuringUnit {
	
	public final static MilligramPerLitre INSTANCE=new MilligramPerLitre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"mg/l"); //$NON-NLS-1$
	}

	private MilligramPerLitre() {
		super("milligram per litre",Density.INSTANCE);
	}
	
	/**
	 * 1 kg/m³ equals 1 g/l, which is 1000 mg/l.
	 */
	@Override
	public double getFactor() {
		return 1000.0;
	}
}
