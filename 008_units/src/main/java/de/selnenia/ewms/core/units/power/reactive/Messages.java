/*
 * Loads the localized display texts for three reactive power units; NLS.initializeMessages assigns
 * each public static String from the bundle key with the same name.
 */
package de.selnenia.ewms.core.units.power.reactive;

import org.eclipse.osgi.util.NLS;

public class Messages
  extends NLS
{
  private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.power.reactive.messages";

  public static String KiloVoltAmpereReactive_DisplayUnit;

  public static String MegaVoltAmpereReactive_DisplayUnit;

  public static String VoltAmpereReactive_DisplayUnit;

  static {
    // Runs on first access to the class, so a unit's static block reading one of these texts
    // triggers the load.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {}
}
