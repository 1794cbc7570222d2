package de.selnenia.ewms.core.units;

/**
 * Measuring unit created from a {@link MeasuringUnitDefinition}.
 */
public class DynamicMeasuringUnit extends MeasuringUnit {
  private final double factor;
  private final double divisor;
  private final double addend;

  /**
   * Creates the unit from the given definition.
   */
  public DynamicMeasuringUnit(MeasuringUnitDefinition mud) {
    // The physical unit key is passed to the superclass, which resolves the physical unit from it.
    super(mud.getPhysicalUnitKey(),
        mud.getKey(),
        mud.getCommonCode());
    this.factor = mud.getFactor();
    this.divisor = mud.getDivisor();
    this.addend = mud.getAddend();

    // Only formats present in the definition are registered; a null text leaves that format unset.
    if (mud.getSimpleDisplayUnit() != null) {
      putDisplayUnitText(DisplayUnitFormat.SIMPLE, mud.getSimpleDisplayUnit());
    }
    if (mud.getSimpleValueFormat() != null) {
      putValueFormat(MeasuringUnitFormats.SIMPLE, mud.getSimpleValueFormat());
    }
  }

  /**
   * Adds this unit to its physical unit and to the registry.
   */
  public void init() {
    // Kept out of the constructor so the unit joins its physical unit and the registry only when
    // init is called.
    getPhysicalUnit().addMeasuringUnit(this);
    // Putting the same id again replaces the unit registered earlier.
    UNITS.put(getId(), this);
  }

  @Override
  public double getFactor() {
    return factor;
  }

  @Override
  public double getDivisor() {
    return divisor;
  }

  @Override
  public double getAddend() {
    return addend;
  }
}
