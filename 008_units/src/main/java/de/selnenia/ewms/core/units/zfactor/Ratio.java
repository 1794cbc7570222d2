/*
 * Defines the ratio unit of the z-factor. It overrides no conversion method, and ZFactor sets it
 * as its only and default unit.
 */
package de.selnenia.ewms.core.units.zfactor;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Ratio extends MeasuringUnit {

	public static final Ratio INSTANCE = new Ratio();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
	}

	private Ratio() {
		super("ratio", ZFactor.INSTANCE);
	}

}
