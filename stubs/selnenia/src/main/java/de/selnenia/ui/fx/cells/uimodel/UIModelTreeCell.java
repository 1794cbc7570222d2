/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * A tree cell for UI model elements: text, icon and style of the element; an optional handler is
 * called when a filled cell is double-clicked.
 */
public class UIModelTreeCell<T> extends TreeCell<T> {

	public UIModelTreeCell() {
		this(null);
	}

	public UIModelTreeCell(EventHandler<MouseEvent> onDoubleClick) {
		if (onDoubleClick != null) {
			addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
				if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !isEmpty()) {
					onDoubleClick.handle(event);
				}
			});
		}
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		UIModelCells.show(this, item, empty, null);
	}
}
