/*
 * Defines the mega volt ampere reactive unit of ReactivePower, using a localized SIMPLE display
 * text from the reactive Messages class.
 */
package de.selnenia.ewms.core.units.power.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class MegaVoltAmpereReactive
  extends MeasuringUnit
{
  public static final MegaVoltAmpereReactive INSTANCE = new MegaVoltAmpereReactive();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.MegaVoltAmpereReactive_DisplayUnit);
  }

  private MegaVoltAmpereReactive() {
    super("mega volt ampere reactive", ReactivePower.INSTANCE);
  }

  /**
   * Returns the int 1000000, widened to 1,000,000.0, a thousand times the kilo reactive divisor.
   */
  @Override
  public double getDivisor() {
    return 1000000;
  }
}
