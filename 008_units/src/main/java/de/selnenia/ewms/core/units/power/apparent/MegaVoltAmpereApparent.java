/*
 * Defines the mega volt ampere apparent unit of ApparentPower, displayed as "MVA" in the SIMPLE
 * format.
 */
package de.selnenia.ewms.core.units.power.apparent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MegaVoltAmpereApparent
  extends MeasuringUnit
{
  public static final MegaVoltAmpereApparent INSTANCE = new MegaVoltAmpereApparent();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "MVA");
  }

  private MegaVoltAmpereApparent() {
    super("mega volt ampere apparent", ApparentPower.INSTANCE);
  }

  /**
   * Returns 1,000,000.0, between the kilo unit's 1000.0 and the giga unit's 1,000,000,000.
   */
  @Override
  public double getDivisor() {
    return 1000000.0;
  }
}
