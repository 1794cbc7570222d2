/*
 * Defines the kilo volt ampere apparent unit of ApparentPower with the literal SIMPLE text "kVA".
 */
package de.selnenia.ewms.core.units.power.apparent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KiloVoltAmpereApparent
  extends MeasuringUnit
{
  public static final KiloVoltAmpereApparent INSTANCE = new KiloVoltAmpereApparent();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "kVA");
  }

  private KiloVoltAmpereApparent() {
    super("kilo volt ampere apparent", ApparentPower.INSTANCE);
  }

  /**
   * Returns 1000.0 as the divisor; MegaVoltAmpereApparent returns 1,000,000.0, one step of 1,000
   * higher.
   */
  @Override
  public double getDivisor() {
    return 1000.0;
  }
}
