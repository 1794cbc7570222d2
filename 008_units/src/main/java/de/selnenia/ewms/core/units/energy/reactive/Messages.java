package de.selnenia.ewms.core.units.energy.reactive;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized Strings.
 * 
 */
public class Messages extends NLS {
	/**
	 * Must match the properties bundle path; NLS fills each public static field by its exact name.
	 */
	private static final String			BUNDLE_NAME	 				= "de.selnenia.ewms.core.units.energy.reactive.messages"; 
	
	/**
	 * Field names are bundle keys; renaming one without the key leaves its value unset.
	 */
	public static String						KiloVarHour_DisplayUnit;
	public static String						MegaVarHour_DisplayUnit;
	public static String						VarHour_DisplayUnit;

	static {
		// initialize resource bundle
		NLS.initializeMessages( BUNDLE_NAME, Messages.class );
	}
	
	private Messages() {} // Prevent instantiation of externalized strings class
	
}
