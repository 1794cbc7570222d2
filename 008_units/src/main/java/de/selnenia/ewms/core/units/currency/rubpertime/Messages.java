/*
 * Holds localized display texts for the three rubel-per-time units, filled from the messages
 * bundle when the class loads.
 */
package de.selnenia.ewms.core.units.currency.rubpertime;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.currency.rubpertime.messages"; //$NON-NLS-1$
	/**
	 * Each field is populated by NLS from the bundle key with the identical name, so renaming a
	 * field means renaming its key too.
	 */
	public static String TRubelPerYear_DisplayUnit;
	public static String RubelPerSecond_DisplayUnit;
	public static String RubelPerHour_DisplayUnit;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
