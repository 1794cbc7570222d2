/*
 * Holds the localized display texts for the power units; NLS.initializeMessages fills each public
 * static String from the bundle key with the same name.
 */
package de.selnenia.ewms.core.units.power;

import org.eclipse.osgi.util.NLS;

public class Messages
  extends NLS
{
  /**
   * Renaming a field needs the matching key renamed in this bundle, or NLS will not find its text.
   */
  private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.power.messages";

  public static String KiloVoltAmpere_DisplayUnit;

  public static String Kilowatt_DisplayUnit;

  public static String Megawatt_DisplayUnit;

  public static String VoltAmpere_DisplayUnit;

  public static String Watt_DisplayUnit;

  static {
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {}
}
