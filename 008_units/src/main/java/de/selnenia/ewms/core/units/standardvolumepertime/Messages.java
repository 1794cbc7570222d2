/*
 * Holds localized display texts for the six standard volume per time units. NLS.initializeMessages
 * assigns each public static String field from the bundle entry whose key matches the field name,
 * so renaming a field requires renaming its key.
 */
package de.selnenia.ewms.core.units.standardvolumepertime;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.standardvolumepertime.messages"; //$NON-NLS-1$
	public static String CubicMetrePerHour_DisplayUnit;
	public static String CubicMetrePerSecond_DisplayUnit;
	public static String ThousandCubicMetrePerHour_DisplayUnit;
	public static String ThousandCubicMetrePerDay_DisplayUnit;
	public static String MillionCubicMetrePerHour_DisplayUnit;
	public static String MillionCubicMetrePerDay_DisplayUnit;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
