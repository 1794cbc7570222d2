package de.selnenia.ewms.core.units;

/**
 * Physical unit created from a {@link PhysicalUnitDefinition}.
 */
public class DynamicPhysicalUnit extends PhysicalUnit {
  /**
   * Creates the unit from the given definition.
   */
  public DynamicPhysicalUnit(PhysicalUnitDefinition pud) {
    super(
        pud.getKey(),
        pud.getName(),
        pud.getAggregation()
    );
  }

  /**
   * Adds this unit to the registry.
   */
  public void init() {
    // Registration is deferred to init, so a unit built but never initialized stays out of the
    // registry.
    PhysicalUnitRegistry.addPhysicalUnit(this);
  }
}
