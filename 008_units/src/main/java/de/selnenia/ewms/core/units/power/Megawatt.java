/*
 * Defines the megawatt unit of Power with a localized SIMPLE display text read from Messages.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Megawatt
  extends MeasuringUnit
{
  public static final Megawatt INSTANCE = new Megawatt();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Megawatt_DisplayUnit);
  }

  private Megawatt() {
    super("megawatt", Power.INSTANCE);
  }

  /**
   * Returns 1,000,000 as the divisor, a factor of 1,000 above Kilowatt and 1,000 below Gigawatt.
   */
  @Override
  public double getDivisor() {
    return 1000000;
  }
}
