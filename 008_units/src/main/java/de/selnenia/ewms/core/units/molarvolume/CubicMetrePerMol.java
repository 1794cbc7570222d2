/*
 * Defines the single cubic-metre-per-mol unit of MolarVolume, shown as "m³/mol". It keeps
 * MeasuringUnit's getFactor.
 */
package de.selnenia.ewms.core.units.molarvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicMetrePerMol extends MeasuringUnit {
	public static final CubicMetrePerMol INSTANCE = new CubicMetrePerMol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "m³/mol");
	}

	private CubicMetrePerMol() {
		super("cubic metre per mol", MolarVolume.INSTANCE);
	}

}
