/*
 * Stand-in for the maker's UI formats library (not served by any package registry).
 */
package de.selnenia.ui.formats;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * The date and time formats the application shows.
 */
public enum TimeFormatType {
	Date("yyyy-MM-dd"),
	DateTimeHM("yyyy-MM-dd HH:mm"),
	DateTimeHMs("yyyy-MM-dd HH:mm:ss"),
	DateTimeHMsMs("yyyy-MM-dd HH:mm:ss.SSS"),
	TimeHM("HH:mm"),
	TimeHMs("HH:mm:ss"),
	TimeHMsMs("HH:mm:ss.SSS"),
	Week("ww"),
	YearWeek("YYYY-'W'ww"),
	YearMonth("yyyy-MM"),
	Year("yyyy");

	private final String pattern;
	private final DateTimeFormatter formatter;

	TimeFormatType(String pattern) {
		this.pattern = pattern;
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	public String getPattern() {
		return pattern;
	}

	public DateTimeFormatter getFormatter() {
		return formatter;
	}

	/** Formats a date, a time or a date-time (without zone for an Instant, which has no fields). */
	public String format(TemporalAccessor temporal) {
		return formatter.format(temporal);
	}
}
