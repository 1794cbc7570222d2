/*
 * Defines the kilo volt ampere reactive unit of ReactivePower; its SIMPLE display text comes from
 * the reactive package's Messages, not the power one.
 */
package de.selnenia.ewms.core.units.power.reactive;

import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;

public class KiloVoltAmpereReactive
  extends MeasuringUnit
{
  public static final KiloVoltAmpereReactive INSTANCE = new KiloVoltAmpereReactive();

  static {
    INSTANCE.putDisplayUnitText(DisplayUnitFormat.SIMPLE, Messages.KiloVoltAmpereReactive_DisplayUnit);
  }

  private KiloVoltAmpereReactive() {
    super("kilo volt ampere reactive", ReactivePower.INSTANCE);
  }

  /**
   * Returns 1000.0 as the divisor, matching KiloVoltAmpere and KiloVoltAmpereApparent.
   */
  @Override
  public double getDivisor() {
    return 1000.0;
  }
}
