/*
 * Exposes localized strings: the static block has NLS load the messages bundle and fill each
 * public static String field from the key with the same name.
 */
package de.selnenia.ewms.core.units;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.messages";

    public static String frequency_Frequency_DomainMeasurmentUnit;

    public static String frequency_RPM_DisplayUnitRpm;
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }


    private Messages() {
    }
}
