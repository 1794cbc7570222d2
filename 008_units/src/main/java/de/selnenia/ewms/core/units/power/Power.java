/*
 * Defines the power quantity, symbol P, averaged on aggregation, and gathers its six measuring
 * units as constants, with kilowatt as the default-domain unit.
 */
package de.selnenia.ewms.core.units.power;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class Power
  extends PhysicalUnit
{
  /**
   * Declared first: each unit constant below initializes its class, whose constructor reads
   * Power.INSTANCE, which must already be set.
   */
  public static final Power INSTANCE = new Power();
  public static final Watt WATT = Watt.INSTANCE;
  public static final Kilowatt KILOWATT = Kilowatt.INSTANCE;
  public static final Megawatt MEGAWATT = Megawatt.INSTANCE;
  public static final Gigawatt GIGAWATT = Gigawatt.INSTANCE;
  public static final VoltAmpere VOLTAMPERE = VoltAmpere.INSTANCE;
  public static final KiloVoltAmpere KILOVOLTAMPERE = KiloVoltAmpere.INSTANCE;
  static {
    // Runs after the unit fields in textual order, so KILOWATT is already assigned here.
    INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, KILOWATT);
  }
  
  /**
   * Protected, unlike the private unit constructors, so the class can be subclassed.
   */
  protected Power()
  {
    super("power", "P", Aggregation.Avg);
  }
}
