/*
 * Holds localized display texts for the two rubel-per-volume units, filled from the messages
 * bundle when the class first loads.
 */
package de.selnenia.ewms.core.units.currency.rubpervolume;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.currency.rubpervolume.messages"; //$NON-NLS-1$
	/**
	 * Populated by NLS from the bundle key with the same name.
	 */
	public static String RubelPerThousandM3_DisplayUnit;
	public static String RubelPerM3_DisplayUnit;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
