/*
 * Declares one shared constant holding the relative path string for icons.
 */
package de.selnenia.ewms.core.resources;

public class Path {
	
	public static final String ICONS = "ewms/icons";

}
