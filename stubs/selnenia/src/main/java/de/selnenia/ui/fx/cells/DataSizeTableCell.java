/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

/**
 * Shows a number of bytes in the largest fitting unit, e.g. "1.5 MB" (units of 1024).
 */
public class DataSizeTableCell<S> extends TableCell<S, Number> {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	public DataSizeTableCell() {
		setAlignment(Pos.CENTER_RIGHT);
	}

	@Override
	protected void updateItem(Number item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : format(item.doubleValue()));
	}

	private static String format(double bytes) {
		int unit = 0;
		double size = bytes;
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? String.format("%.0f %s", size, UNITS[unit]) : String.format("%.1f %s", size, UNITS[unit]);
	}
}
