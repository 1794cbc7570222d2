/*
 * Defines the volt ampere reactive unit, default-domain unit of ReactivePower, with localized
 * SIMPLE text and no divisor override.
 */
package de.selnenia.ewms.core.units.power.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class VoltAmpereReactive
  extends MeasuringUnit
{
  public static final VoltAmpereReactive INSTANCE = new VoltAmpereReactive();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.VoltAmpereReactive_DisplayUnit);
  }

  /**
   * Private so the constant is the only instance, which ReactivePower.VOLTAMPERE references.
   */
  private VoltAmpereReactive() {
    super("volt ampere reactive", ReactivePower.INSTANCE);
  }
}
