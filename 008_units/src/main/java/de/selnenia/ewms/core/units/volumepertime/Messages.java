/*
 * Loads localized display labels for the six volume-per-time units from a properties bundle into
 * public static String fields through Eclipse NLS.
 */
package de.selnenia.ewms.core.units.volumepertime;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.volumepertime.messages"; //$NON-NLS-1$

    /**
     * Each field name must match a bundle key exactly to receive its text.
     */
    public static String CubicMetrePerSecond_DisplayUnit;
    public static String CubicMetrePerHour_DisplayUnit;
    
    public static String ThousandCubicMetrePerHour_DisplayUnit;
    public static String ThousandCubicMetrePerDay_DisplayUnit;
    public static String MillionCubicMetrePerHour_DisplayUnit;
    public static String MillionCubicMetrePerDay_DisplayUnit;

    static {
        // Runs once on first access to any field, so every unit's static block sees populated
        // labels.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
