/*
 * Loads the localised display texts of the rubel units through Eclipse NLS. Each public static
 * String field is filled from the bundle key of the same name.
 */
package de.selnenia.ewms.core.units.currency.volumeperrub;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.currency.volumeperrub.messages"; //$NON-NLS-1$

	public static String M3PerRubel_DisplayUnit;

	public static String ThousandM3PerRubel_DisplayUnit;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
