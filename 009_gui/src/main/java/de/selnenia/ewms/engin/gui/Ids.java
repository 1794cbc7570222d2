/*
 * Constants holding the string ids of the editor, bottom and left part stacks, for code that looks
 * those stacks up by id.
 */
package de.selnenia.ewms.engin.gui;

public class Ids {

	public static final String EDITOR_PART_STACK_ID = "de.selnenia.ewms.engin.gui.partstack.editors";

	public static final String BOTTOM_PART_STACK_ID = "de.selnenia.ewms.engin.gui.partstack.bottom";

	public static final String LEFT_PART_STACK_ID = "de.selnenia.ewms.engin.gui.partstack.left";

}
