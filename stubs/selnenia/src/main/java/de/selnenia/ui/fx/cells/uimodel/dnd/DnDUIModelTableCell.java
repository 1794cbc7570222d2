/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.uimodel.dnd;

import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;

import java.util.List;

import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * A UI model table cell by which the user drags its row onto another row of the same table, to
 * move it there.
 */
public class DnDUIModelTableCell<T> extends UIModelTableCell<T> {

	private static final DataFormat ROW_INDEX = new DataFormat("application/x-de-selnenia-ui-row-index");

	public DnDUIModelTableCell() {
		setOnDragDetected(event -> {
			if (!isEmpty()) {
				Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				content.put(ROW_INDEX, getIndex());
				dragboard.setContent(content);
				event.consume();
			}
		});
		setOnDragOver(event -> {
			if (isFromSameTable(event.getGestureSource()) && event.getDragboard().hasContent(ROW_INDEX)) {
				event.acceptTransferModes(TransferMode.MOVE);
				event.consume();
			}
		});
		setOnDragDropped(event -> {
			if (!isFromSameTable(event.getGestureSource()) || !event.getDragboard().hasContent(ROW_INDEX)) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Object> items = getTableView().getItems();
			int from = (Integer) event.getDragboard().getContent(ROW_INDEX);
			int to = isEmpty() ? items.size() - 1 : getIndex();
			if (from >= 0 && from < items.size() && from != to) {
				Object item = items.remove(from);
				items.add(to, item);
				getTableView().getSelectionModel().clearAndSelect(to);
			}
			event.setDropCompleted(true);
			event.consume();
		});
	}

	private boolean isFromSameTable(Object source) {
		return source instanceof DnDUIModelTableCell && ((DnDUIModelTableCell<?>) source).getTableView() == getTableView();
	}
}
