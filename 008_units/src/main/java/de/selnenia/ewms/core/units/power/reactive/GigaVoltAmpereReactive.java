/*
 * Defines the giga volt ampere reactive unit of ReactivePower with the literal SIMPLE text "GVAr",
 * while the smaller reactive units read theirs from Messages.
 */
package de.selnenia.ewms.core.units.power.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class GigaVoltAmpereReactive
  extends MeasuringUnit
{
  public static final GigaVoltAmpereReactive INSTANCE = new GigaVoltAmpereReactive();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, "GVAr");
  }

  private GigaVoltAmpereReactive() {
    super("giga volt ampere reactive", ReactivePower.INSTANCE);
  }

  /**
   * Returns 1,000,000,000 as the divisor, a thousand times the mega reactive unit's 1,000,000.
   */
  @Override
  public double getDivisor() {
    return 1000000000;
  }
}
