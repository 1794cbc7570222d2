/*
 * Defines the single dimensionless measuring unit under Number and registers an empty string as
 * its SIMPLE display text.
 */
package de.selnenia.ewms.core.units.number;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Dimensionless
  extends MeasuringUnit
{
  public static final Dimensionless INSTANCE = new Dimensionless();
  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "");
  }
  
  /**
   * Private so INSTANCE stays the only object of this unit.
   */
  private Dimensionless()
  {
    super("dimensionless", Number.INSTANCE);
  }
}
