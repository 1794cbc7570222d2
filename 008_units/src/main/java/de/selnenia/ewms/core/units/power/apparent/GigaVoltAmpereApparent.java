/*
 * Defines the giga volt ampere apparent unit of ApparentPower, with the fixed SIMPLE text "GVA"
 * instead of a Messages lookup.
 */
package de.selnenia.ewms.core.units.power.apparent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GigaVoltAmpereApparent
  extends MeasuringUnit
{
  public static final GigaVoltAmpereApparent INSTANCE = new GigaVoltAmpereApparent();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "GVA");
  }

  private GigaVoltAmpereApparent() {
    super("giga volt ampere apparent", ApparentPower.INSTANCE);
  }

  /**
   * Returns 1,000,000,000 as the divisor, the same value Gigawatt and GigaVoltAmpereReactive use.
   */
  @Override
  public double getDivisor() {
    return 1000000000;
  }
}
