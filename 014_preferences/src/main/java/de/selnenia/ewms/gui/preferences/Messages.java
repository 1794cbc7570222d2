/*
 * Holds localized UI strings as static fields, which NLS fills from the messages bundle at class
 * load by matching each field name to a key.
 */
package de.selnenia.ewms.gui.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "de.selnenia.ewms.gui.preferences.messages"; //$NON-NLS-1$
    public static String model_PreferenceEditor_ExceptionOcuredDuringCreatingEditor;
    public static String preferences_PreferencesStage_Preferences;

    static{
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages(){
    }
}
