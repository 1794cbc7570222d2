/*
 * Defines the volt ampere apparent unit, the default-domain unit of ApparentPower, displayed as
 * "VA".
 */
package de.selnenia.ewms.core.units.power.apparent;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class VoltAmpereApparent
  extends MeasuringUnit
{
  public static final VoltAmpereApparent INSTANCE = new VoltAmpereApparent();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "VA");
  }

  private VoltAmpereApparent() {
    super("volt ampere apparent", ApparentPower.INSTANCE);
  }
  
  /**
   * The only getFactor override among these unit classes; it returns 1.0, while the other apparent
   * units override getDivisor instead.
   */
  @Override
  public double getFactor() {
    return 1.0;
  }
}
