/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import de.selnenia.ui.formats.TimeFormatType;

import java.time.LocalDateTime;

import javafx.scene.control.TableCell;

/**
 * Shows a date and time as "yyyy-MM-dd HH:mm:ss".
 */
public class LocalDateTimeTableCell<S> extends TableCell<S, LocalDateTime> {

	@Override
	protected void updateItem(LocalDateTime item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : TimeFormatType.DateTimeHMs.format(item));
	}
}
