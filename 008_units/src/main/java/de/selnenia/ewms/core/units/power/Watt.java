/*
 * Defines the watt unit of Power, with its SIMPLE display text read from Messages and no divisor
 * override.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Watt
  extends MeasuringUnit
{
  public static final Watt INSTANCE = new Watt();
  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Watt_DisplayUnit);
  }
  
  /**
   * Private so only INSTANCE exists.
   */
  private Watt()
  {
    super("watt", Power.INSTANCE);
  }
}
