/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel;

import javafx.scene.control.TreeTableCell;

/**
 * A tree table cell for UI model elements of any column (T is the value type): text, icon and
 * style of the element.
 */
@SuppressWarnings("rawtypes")
public class UIModelTreeTableCell<T> extends TreeTableCell {

	@Override
	protected void updateItem(Object item, boolean empty) {
		super.updateItem(item, empty);
		UIModelCells.show(this, item, empty, null);
	}
}
