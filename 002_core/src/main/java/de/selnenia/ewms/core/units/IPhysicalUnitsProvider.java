package de.selnenia.ewms.core.units;

import java.util.Collection;

/**
 * Provides {@link PhysicalUnit}s.
 */
public interface IPhysicalUnitsProvider {
  /**
   * Returns an arbitrary count of {@link PhysicalUnit}s.
   *
   * @return All physical units of this provider.
   */
  Collection<PhysicalUnit> getPhysicalUnits();
}
