/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel;

import java.util.function.Function;

import javafx.scene.control.ListCell;

/**
 * A list cell for UI model elements: text, icon and style of the element, or the text of a
 * callback.
 */
public class UIModelListCell<T> extends ListCell<T> {

	private final Function<T, String> textCallback;

	public UIModelListCell() {
		this(null);
	}

	public UIModelListCell(Function<T, String> textCallback) {
		this.textCallback = textCallback;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		UIModelCells.show(this, item, empty, textCallback);
	}
}
