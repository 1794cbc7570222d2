/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import de.selnenia.ui.formats.TimeFormatType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * A date picker for a date and time. The time is typed ("yyyy-MM-dd HH:mm:ss", or a date alone);
 * a day picked in the calendar gets its time from the default date converter (start of the day
 * unless the application sets another).
 */
public class DateTimePicker extends DatePicker {

	private static volatile Function<LocalDate, LocalDateTime> defaultDateConverter = date -> date.atStartOfDay();

	private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(this, "dateTimeValue");

	private boolean updating;

	public DateTimePicker() {
		setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate date) {
				LocalDateTime value = dateTimeValue.get();
				return value == null ? "" : TimeFormatType.DateTimeHMs.format(value);
			}

			@Override
			public LocalDate fromString(String text) {
				if (text == null || text.isBlank()) {
					update(() -> dateTimeValue.set(null));
					return null;
				}
				LocalDateTime parsed = parse(text.trim());
				update(() -> dateTimeValue.set(parsed));
				return parsed == null ? null : parsed.toLocalDate();
			}
		});
		// a typed value has already set the time of its day; only another day takes the converter's time
		valueProperty().addListener((o, oldDate, newDate) -> update(() -> {
			LocalDateTime current = dateTimeValue.get();
			if (newDate == null || current == null || !current.toLocalDate().equals(newDate)) {
				dateTimeValue.set(newDate == null ? null : defaultDateConverter.apply(newDate));
			}
		}));
		dateTimeValue.addListener((o, oldValue, newValue) -> {
			update(() -> setValue(newValue == null ? null : newValue.toLocalDate()));
			getEditor().setText(getConverter().toString(getValue()));
		});
	}

	/** The typed date and time, or the current value when the text is none. */
	private LocalDateTime parse(String text) {
		for (TimeFormatType format : new TimeFormatType[] { TimeFormatType.DateTimeHMsMs, TimeFormatType.DateTimeHMs,
				TimeFormatType.DateTimeHM }) {
			try {
				return LocalDateTime.parse(text, format.getFormatter());
			} catch (DateTimeParseException e) {
				// try the next format
			}
		}
		try {
			return LocalDate.parse(text, TimeFormatType.Date.getFormatter()).atTime(LocalTime.MIDNIGHT);
		} catch (DateTimeParseException e) {
			return dateTimeValue.get();
		}
	}

	private void update(Runnable change) {
		if (!updating) {
			updating = true;
			try {
				change.run();
			} finally {
				updating = false;
			}
		}
	}

	/** How a day picked in the calendar becomes a date and time, for all pickers. */
	public static void setDefaultDateConverter(Function<LocalDate, LocalDateTime> converter) {
		defaultDateConverter = converter;
	}

	public ObjectProperty<LocalDateTime> dateTimeValueProperty() {
		return dateTimeValue;
	}

	public LocalDateTime getDateTimeValue() {
		return dateTimeValue.get();
	}

	public void setDateTimeValue(LocalDateTime value) {
		dateTimeValue.set(value);
	}
}
