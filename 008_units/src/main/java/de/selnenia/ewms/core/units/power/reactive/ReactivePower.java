/*
 * Defines reactive power, symbol Q, averaged on aggregation, with its four volt ampere reactive
 * units as constants and the plain volt ampere reactive unit as default-domain unit.
 */
package de.selnenia.ewms.core.units.power.reactive;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ReactivePower extends PhysicalUnit
{
 /**
  * Declared first because initializing each unit class below runs a constructor that reads
  * ReactivePower.INSTANCE.
  */
 public static final ReactivePower INSTANCE = new ReactivePower();

 /**
  * Named VOLTAMPERE like ApparentPower's field, but it holds VoltAmpereReactive.INSTANCE.
  */
 public static final VoltAmpereReactive VOLTAMPERE = VoltAmpereReactive.INSTANCE;

 public static final KiloVoltAmpereReactive KILO_VOLT_AMPERE_REACTIVE = KiloVoltAmpereReactive.INSTANCE;

 public static final MegaVoltAmpereReactive MEGA_VOLT_AMPERE_REACTIVE = MegaVoltAmpereReactive.INSTANCE;

 public static final GigaVoltAmpereReactive GIGA_VOLT_AMPERE_REACTIVE = GigaVoltAmpereReactive.INSTANCE;

 static
 {
  INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, VOLTAMPERE);
 }

 protected ReactivePower()
 {
  super("reactive power", "Q", Aggregation.Avg);
 }
}
