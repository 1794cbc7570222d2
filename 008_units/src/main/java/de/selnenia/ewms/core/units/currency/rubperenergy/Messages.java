/*
 * Holds localized display texts for the rubel-per-energy unit, loaded from the messages bundle
 * when the class loads.
 */
package de.selnenia.ewms.core.units.currency.rubperenergy;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.currency.rubperenergy.messages"; //$NON-NLS-1$
	/**
	 * Filled by NLS from the bundle key with the same name, so the field name must match that key.
	 */
	public static String RubelPerKilowattHour_DisplayUnit;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
