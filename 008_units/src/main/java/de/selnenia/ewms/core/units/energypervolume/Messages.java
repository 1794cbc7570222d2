/*
 * Holds the localized simple display texts for the energy-per-volume units. NLS.initializeMessages
 * fills each public static String from the bundle entry of the same name. This happens when the
 * class first loads, which a unit's static block triggers by reading its field.
 */
package de.selnenia.ewms.core.units.energypervolume;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized Strings.
 * 
 */
public class Messages extends NLS {
	private static final String			BUNDLE_NAME	 				= "de.selnenia.ewms.core.units.energypervolume.messages"; 
	
	public static String						KilojoulePerCubicMetre_DisplayUnit;
	public static String						KilowatthourPerCubicMetre_DisplayUnit;
	public static String						MegaJoulePerCubicMetre_DisplayUnit;
	public static String						WatthourPerCubicMetre_DisplayUnit;
	public static String						KilowatthourPerLiter_DisplayUnit;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages( BUNDLE_NAME, Messages.class );
	}
	
	private Messages() {} // Prevent instantiation of externalized strings class
	
}
