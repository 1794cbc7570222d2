/*
 * Defines the single kilogram-per-thousand-cubic-metre density unit.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilogramPerThousandCubicMetre extends MeasuringUnit {

	public final static KilogramPerThousandCubicMetre INSTANCE=new KilogramPerThousandCubicMetre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"kg/10\u00B3m\u00B3"); //$NON-NLS-1$
	}

	private KilogramPerThousandCubicMetre() {
		super("kilogramm pro thousand cubic metre",Density.INSTANCE);
	}

	/**
	 * 1 kg/m³ over 1000 m³ gives 1000 kg, hence 1000.
	 */
	@Override
	public double getFactor() {
		return 1000.0;
	}
}
