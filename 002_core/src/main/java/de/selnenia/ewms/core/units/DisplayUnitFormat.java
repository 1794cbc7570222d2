package de.selnenia.ewms.core.units;

/**
 * Format in which a display unit text is given.
 */
public enum DisplayUnitFormat {
  /**
   * No formatting, display the simple text.
   */
  NONE,

  /**
   * Simple formatted text.
   */
  SIMPLE,

  /**
   * Graphic formatted text.
   */
  GRAPHIC,
  /**
   * Display unit texts are stored per format, e.g. SIMPLE in DynamicMeasuringUnit.
   */
  ;
}
