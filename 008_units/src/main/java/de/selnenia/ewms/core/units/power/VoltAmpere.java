/*
 * Defines the volt ampere unit under Power with localized SIMPLE text; it keeps the base class
 * divisor and factor, as Watt does.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class VoltAmpere
  extends MeasuringUnit
{
  public static final VoltAmpere INSTANCE = new VoltAmpere();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.VoltAmpere_DisplayUnit);
  }

  private VoltAmpere() {
    super("volt ampere", Power.INSTANCE);
  }
}
