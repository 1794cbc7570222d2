/*
 * Defines the single kilogram-per-cubic-metre unit, which Density uses as its default.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KilogramPerCubicMetre extends MeasuringUnit {
	
	public final static KilogramPerCubicMetre INSTANCE=new KilogramPerCubicMetre();
	
	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"kg/m\u00b3"); //$NON-NLS-1$
	}
	
	private KilogramPerCubicMetre() {
		// Unlike its sibling units, it also passes the code "KMQ" to the superclass.
		super("kilogramm pro cubic metre","KMQ",Density.INSTANCE);
	}
	
	
}
