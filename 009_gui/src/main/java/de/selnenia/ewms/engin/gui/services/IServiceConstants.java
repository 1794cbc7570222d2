package de.selnenia.ewms.engin.gui.services;

/**
 * Keys under which the tree item is placed in a part's context. They are read back by
 * refreshItems.
 */
public interface IServiceConstants {

	/**
	 * Edited tree item. Key in the part context.
	 */
	String EDIT_TREE_ITEM = "de.selnenia.ewms.engin.gui.services.edittreeitem";

	/**
	 * Parent tree item. Key in the part context.
	 */
	String PARENT_TREE_ITEM = "de.selnenia.ewms.engin.gui.services.parenttreeitem";
}
