/*
 * Defines the single cubic-centimetre-per-mol unit of MolarVolume, shown as "cm³/mol".
 */
package de.selnenia.ewms.core.units.molarvolume;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class CubicCentimetrePerMol extends MeasuringUnit {
	public static final CubicCentimetrePerMol INSTANCE = new CubicCentimetrePerMol();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "cm³/mol");
	}

	private CubicCentimetrePerMol() {
		super("cubic centimetre per mol", MolarVolume.INSTANCE);
	}

	/**
	 * One cubic metre holds 1e6 cubic centimetres, so 0.0224 m³/mol corresponds to 22400 cm³/mol.
	 */
	@Override
	public double getFactor() {
		return 1e6;
	}

}
