/*
 * Holds the localized display texts of the standard volume units. NLS.initializeMessages fills
 * each public static String field from the bundle entry whose key equals the field name.
 */
package de.selnenia.ewms.core.units.standardvolume;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.standardvolume.messages"; //$NON-NLS-1$

	public static String CubicMetre_DisplayUnit;
	public static String Liter_DisplayUnit;
	public static String ThousandCubicMetre_DisplayUnit;
	public static String MillionCubicMetre_DisplayUnit;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
