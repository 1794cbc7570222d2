/*
 * Defines a kilo volt ampere unit filed under Power, not ApparentPower, with its SIMPLE display
 * text taken from the localized Messages bundle.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KiloVoltAmpere
  extends MeasuringUnit
{
  public static final KiloVoltAmpere INSTANCE = new KiloVoltAmpere();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KiloVoltAmpere_DisplayUnit);
  }

  private KiloVoltAmpere() {
    super("kilo volt ampere", Power.INSTANCE);
  }

  /**
   * Returns 1000.0 as the divisor, the same value KiloVoltAmpereApparent and
   * KiloVoltAmpereReactive return.
   */
  @Override
  public double getDivisor() {
    return 1000.0;
  }
}
