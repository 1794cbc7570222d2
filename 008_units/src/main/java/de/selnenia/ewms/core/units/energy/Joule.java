/*
 * Joule as a singleton energy unit with no factor or divisor; its display text comes from the
 * localized Messages bundle instead of a literal.
 */
package de.selnenia.ewms.core.units.energy;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Joule extends MeasuringUnit {

	public static final Joule INSTANCE = new Joule();

	static {
		INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Joule_DisplayUnit);
	}

	private Joule() {
		super("joule", Energy.INSTANCE); //$NON-NLS-1$
	}
}
