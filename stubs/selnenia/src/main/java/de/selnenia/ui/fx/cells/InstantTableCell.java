/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.BiConsumer;

import javafx.scene.control.TableCell;

/**
 * Shows an instant in the system zone with the given format; an optional callback styles the cell
 * after each update.
 */
public class InstantTableCell<S> extends TableCell<S, Instant> {

	private final DateTimeFormatter formatter;
	private final BiConsumer<InstantTableCell<S>, Instant> updateCallback;

	public InstantTableCell(DateTimeFormatter formatter) {
		this(formatter, null);
	}

	public InstantTableCell(DateTimeFormatter formatter, BiConsumer<InstantTableCell<S>, Instant> updateCallback) {
		this.formatter = formatter.withZone(ZoneId.systemDefault());
		this.updateCallback = updateCallback;
	}

	@Override
	protected void updateItem(Instant item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : formatter.format(item));
		if (updateCallback != null) {
			updateCallback.accept(this, empty ? null : item);
		}
	}
}
