package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.scene.control.TableCell;

/**
 * {@link TableCell} subclass used to display {@link Instant} time stamps
 * 
 */
public class LocalDateTimeTableCell<S> extends TableCell<S, Instant> {
	
	/** if {@code true} the timestamp is printed twice (one string for local time and one for UTC) */
	private final boolean withUTC;
	
	/** creates a new {@link LocalDateTimeTableCell}. the timestamp is printed for local time and for UTC */
	public LocalDateTimeTableCell() {
		// By default the time is shown both in local time and in UTC.
		this(true);
	}
	
	/**
	 * creates a new {@link LocalDateTimeTableCell} with given parameters
	 * 
	 * @param withUTC
	 *            if {@code true} the timestamp is printed twice (one string for local time and one for UTC)
	 */
	public LocalDateTimeTableCell(boolean withUTC) {
		this.withUTC = withUTC;
	}
	
	@Override
	protected void updateItem(Instant item, boolean empty) {
		super.updateItem(item, empty);
		this.setGraphic(null);
		if (!empty && item != null) {
			// Converted using the JVM's default time zone, so the text shown depends on the
			// machine's zone settings.
			LocalDateTime localDateTime = LocalDateTime.ofInstant(item, ZoneOffset.systemDefault());
			if (withUTC) {
				LocalDateTime utcDateTime = LocalDateTime.ofInstant(item, ZoneOffset.UTC);
				// Only the time of day is shown for UTC, so when the UTC date differs from the
				// local date, that difference is not shown.
				setText(String.format("%s (%s UTC)", TimeFormatType.DateTimeHMs.format(localDateTime),
					TimeFormatType.TimeHMs.format(utcDateTime)));
			} else {
				setText(TimeFormatType.DateTimeHMs.format(localDateTime));
			}
		} else {
			setText(null);
		}
	}
	
}
