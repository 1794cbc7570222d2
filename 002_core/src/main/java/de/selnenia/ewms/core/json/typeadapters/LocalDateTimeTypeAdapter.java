/*
 * Writes a LocalDateTime as its ISO-8601 text without zone or offset and parses it back with
 * LocalDateTime.parse, which throws DateTimeParseException on malformed text.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

public class LocalDateTimeTypeAdapter extends NotNullValueTypeAdapter<LocalDateTime> {
	@Override
	public void writeNotEmpty(JsonWriter out, LocalDateTime value) throws IOException {
		out.value(value.toString());
	}
	
	@Override
	public LocalDateTime readNotEmpty(JsonReader in) throws IOException {
		return LocalDateTime.parse(in.nextString());
	}
}
