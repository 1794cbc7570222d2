/*
 * Loads localized display labels for the volume units from a properties bundle into public static
 * String fields through Eclipse NLS.
 */
package de.selnenia.ewms.core.units.volume;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.volume.messages"; //$NON-NLS-1$

    /**
     * Each field name must match a key in the bundle to receive its text.
     */
    public static String CubicMetre_DisplayUnit;
    public static String ThousandCubicMetre_DisplayUnit;
    public static String MillionCubicMetre_DisplayUnit;
    
    public static String Liter_DisplayUnit;

    static {
        // Runs once, on first access to any field, and fills all four labels.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
