/*
 * Writes a LocalDate as its ISO-8601 year-month-day text and parses it back with LocalDate.parse,
 * which throws DateTimeParseException on malformed text.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

public class LocalDateTypeAdapter extends NotNullValueTypeAdapter<LocalDate> {
	@Override
	public void writeNotEmpty(JsonWriter out, LocalDate value) throws IOException {
		out.value(value.toString());
	}
	
	@Override
	public LocalDate readNotEmpty(JsonReader in) throws IOException {
		return LocalDate.parse(in.nextString());
	}
}
