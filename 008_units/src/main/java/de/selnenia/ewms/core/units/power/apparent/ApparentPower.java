/*
 * Defines apparent power, symbol S, averaged on aggregation, and collects its four volt ampere
 * units, making plain volt ampere the default-domain unit rather than a kilo unit as Power does.
 */
package de.selnenia.ewms.core.units.power.apparent;

import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.UsageDomains;

public class ApparentPower extends PhysicalUnit
{
 /**
  * Must stay first, since each unit field below initializes a class whose constructor passes
  * ApparentPower.INSTANCE to its parent.
  */
 public static final ApparentPower INSTANCE = new ApparentPower();

 public static final VoltAmpereApparent VOLTAMPERE = VoltAmpereApparent.INSTANCE;

 public static final KiloVoltAmpereApparent KILO_VOLT_AMPERE_APPARENT = KiloVoltAmpereApparent.INSTANCE;

 public static final MegaVoltAmpereApparent MEGA_VOLT_AMPERE_APPARENT = MegaVoltAmpereApparent.INSTANCE;

 public static final GigaVoltAmpereApparent GIGA_VOLT_AMPERE_APPARENT = GigaVoltAmpereApparent.INSTANCE;

 static
 {
  // VOLTAMPERE is set by this point because static initializers run in textual order.
  INSTANCE.setDomainMeasurementUnit(UsageDomains.DEFAULT, VOLTAMPERE);
 }

 protected ApparentPower()
 {
  super("apparent power", "S", Aggregation.Avg);
 }
}
