/*
 * Defines the single gram-per-litre density unit. It overrides nothing, since 1 g/l equals 1
 * kg/m³.
 */
package de.selnenia.ewms.core.units.density;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GramPerLitre extends MeasuringUnit {
	
	public final static GramPerLitre INSTANCE=new GramPerLitre();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE,"g/l"); //$NON-NLS-1$
	}

	private GramPerLitre() {
		super("gram per litre",Density.INSTANCE);
	}

}
