/*
 * Defines the gigawatt measuring unit of Power, shown as the literal "GW" in the SIMPLE format.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Gigawatt
  extends MeasuringUnit
{
  public static final Gigawatt INSTANCE = new Gigawatt();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "GW");
  }

  private Gigawatt() {
    super("gigawatt", Power.INSTANCE);
  }

  /**
   * Returns 1,000,000,000 in place of the base class divisor; Kilowatt returns 1,000 and Megawatt
   * 1,000,000.
   */
  @Override
  public double getDivisor() {
    return 1000000000;
  }
}
