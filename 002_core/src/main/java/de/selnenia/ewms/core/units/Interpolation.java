package de.selnenia.ewms.core.units;

public enum Interpolation {
  /**
   * Constant interpolation.
   */
  Constant,

  /**
   * Linear interpolation.
   */
  Linear,

  /**
   * The value is distributed uniformly.
   */
  UniformDistributed,
  ;

  /**
   * Returns the default interpolation type for the given Aggregation.
   *
   * @param aggregation the Aggregation
   * @return the Interpolation
   */
  public static Interpolation getDefaultInterpolation(Aggregation aggregation) {
    // Sum spreads a value over its span, Avg keeps it constant, and Last and LastValid connect
    // values linearly; Min, Max and the bit aggregations fall back to Constant.
    switch (aggregation) {
      case Last:
      case LastValid:
        return Linear;
      case Avg:
        return Constant;
      case Sum:
        return UniformDistributed;
      default:
        return Constant;
    }
  }
}
