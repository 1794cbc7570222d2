/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import java.time.Duration;

import javafx.geometry.Pos;
import javafx.scene.control.TreeTableCell;

/**
 * Shows a duration as "[d days ]hh:mm:ss.SSS".
 */
public class DurationTreeTableCell<S> extends TreeTableCell<S, Duration> {

	public DurationTreeTableCell() {
		setAlignment(Pos.CENTER_RIGHT);
	}

	@Override
	protected void updateItem(Duration item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			return;
		}
		Duration duration = item.abs();
		String time = String.format("%02d:%02d:%02d.%03d", duration.toHoursPart(), duration.toMinutesPart(),
				duration.toSecondsPart(), duration.toMillisPart());
		String days = duration.toDays() > 0 ? duration.toDays() + " days " : "";
		setText((item.isNegative() ? "-" : "") + days + time);
	}
}
