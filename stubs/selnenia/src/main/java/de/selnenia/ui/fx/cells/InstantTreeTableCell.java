/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.TreeTableCell;

/**
 * Shows an instant in the system zone with the given format.
 */
public class InstantTreeTableCell<S> extends TreeTableCell<S, Instant> {

	private final DateTimeFormatter formatter;

	public InstantTreeTableCell(DateTimeFormatter formatter) {
		this.formatter = formatter.withZone(ZoneId.systemDefault());
	}

	@Override
	protected void updateItem(Instant item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : formatter.format(item));
	}
}
