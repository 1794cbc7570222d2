/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.TableCell;

/**
 * A table cell for UI model elements of any column (T is the value type): text, icon and style of
 * the element, or the text of a callback; an update callback may style the cell after each update.
 */
@SuppressWarnings("rawtypes")
public class UIModelTableCell<T> extends TableCell {

	private final Function<T, String> textCallback;
	private final BiConsumer<UIModelTableCell<T>, T> updateCallback;

	public UIModelTableCell() {
		this(null, null);
	}

	public UIModelTableCell(Function<T, String> textCallback) {
		this(textCallback, null);
	}

	public UIModelTableCell(BiConsumer<UIModelTableCell<T>, T> updateCallback) {
		this(null, updateCallback);
	}

	private UIModelTableCell(Function<T, String> textCallback, BiConsumer<UIModelTableCell<T>, T> updateCallback) {
		this.textCallback = textCallback;
		this.updateCallback = updateCallback;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateItem(Object item, boolean empty) {
		super.updateItem(item, empty);
		UIModelCells.show(this, (T) item, empty, textCallback);
		if (updateCallback != null) {
			updateCallback.accept(this, empty ? null : (T) item);
		}
	}
}
