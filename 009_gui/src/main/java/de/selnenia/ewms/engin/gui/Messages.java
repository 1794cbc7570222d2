/*
 * Holds localized UI strings. When the class loads, NLS.initializeMessages runs once and fills
 * each public static String field from the entry in the messages bundle whose key equals the field
 * name.
 */
package de.selnenia.ewms.engin.gui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "de.selnenia.ewms.engin.gui.messages";

	public static String Navi_Parts_GenericNavigationPart_Refresh;

	public static String toolbar_CurrentDatabasePart_database;

	public static String tools_TimeRangeActionDialog_success;
	public static String tools_TimeRangeActionDialog_from;
	public static String tools_TimeRangeActionDialog_to;
	public static String tools_TimeRangeActionDialog_from_to_error;
	public static String tools_TimeRangeActionDialog_title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps callers from creating instances, because the class only holds
	 * static fields.
	 */
	private Messages() {
	}
}
