package de.selnenia.ewms.gui;

public class Ids {

	/**
	 * The MWindow id of the trimmed main window
	 */
	public static final String MWINDOW_ID = "de.selnenia.ewms.gui.trimmedwindow.main";
	/**
	 * The MPerspectiveStack id of the main window's perspectives
	 */
	public static final String PERSPECTIVE_STACK_MAIN = "com.eos.client.perspectivestack.main";
	public static final String EDITOR_PART_STACK_ID = "de.selnenia.ewms.gui.partstack.editors";

	public static final String EDITORPROPERTIES_PART_STACK_ID = "de.selnenia.ewms.gui.partstack.editorproperties";

	public static final String GUI_PREFS = "gui-prefs"; //$NON-NLS-1$

}
