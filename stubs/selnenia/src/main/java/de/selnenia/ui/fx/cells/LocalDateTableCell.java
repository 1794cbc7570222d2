/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import de.selnenia.ui.formats.TimeFormatType;

import java.time.LocalDate;

import javafx.scene.control.TableCell;

/**
 * Shows a date as "yyyy-MM-dd".
 */
public class LocalDateTableCell<S> extends TableCell<S, LocalDate> {

	@Override
	protected void updateItem(LocalDate item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : TimeFormatType.Date.format(item));
	}
}
