/*
 * Defines the number quantity, symbol X, aggregated with LastValid, and makes the dimensionless
 * unit its default-domain measuring unit.
 */
package de.selnenia.ewms.core.units.number;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Number
  extends PhysicalUnit
{
  public static final Number INSTANCE = new Number();
  /**
   * Reading Dimensionless.INSTANCE initializes that class, and its constructor reads
   * Number.INSTANCE, so INSTANCE must be declared above this line.
   */
  public static final Dimensionless DIMENSIONLESS = Dimensionless.INSTANCE;
  static {
    INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, DIMENSIONLESS);
  }
  
  private Number()
  {
    super("number", "X", Aggregation.LastValid);
  }
}
