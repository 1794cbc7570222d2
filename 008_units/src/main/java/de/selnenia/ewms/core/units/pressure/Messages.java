/*
 * Holds the localized strings for the pressure package. When the class is first loaded, Eclipse
 * NLS fills each public static String from the messages bundle entry whose key matches the field
 * name.
 */
package de.selnenia.ewms.core.units.pressure;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.units.pressure.messages"; //$NON-NLS-1$

	/**
	 * Pressure's static block reads this to look up its default measuring unit.
	 */
	public static String Pressure_UsageDomainDefault;

	public static String Bar_DisplayUnit;

	public static String Kilopascal_DisplayUnit;

	public static String KilopascalRelative_DisplayUnit;

	public static String Megapascal_DisplayUnit;

	public static String MegapascalRelative_DisplayUnit;

	public static String KilopondPerSqSm_DisplayUnit;

	public static String BarAbsolute_DisplayUnit;

	public static String BarRelative_DisplayUnit;

	public static String KilopondPerSqSmRelative_DisplayUnit;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
