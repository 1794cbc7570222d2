/*
 * Holds localized display texts for energy units; Eclipse NLS fills each public static String from
 * the bundle entry whose key equals the field name.
 */
package de.selnenia.ewms.core.units.energy;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.energy.messages"; //$NON-NLS-1$

	public static String Joule_DisplayUnit;
	public static String KilowattHour_DisplayUnit;
	public static String MegawattHour_DisplayUnit;

	static {
		// Field names must match the bundle keys exactly, or the field keeps no usable text.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
