/*
 * Defines the kilowatt unit of Power, which Power sets as its default-domain measuring unit; its
 * SIMPLE text comes from Messages.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class Kilowatt
  extends MeasuringUnit
{
  public static final Kilowatt INSTANCE = new Kilowatt();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.Kilowatt_DisplayUnit);
  }

  private Kilowatt() {
    super("kilowatt", Power.INSTANCE);
  }

  /**
   * Returns 1000 as the divisor; the int literal is widened to double.
   */
  @Override
  public double getDivisor() {
    return 1000;
  }
}
