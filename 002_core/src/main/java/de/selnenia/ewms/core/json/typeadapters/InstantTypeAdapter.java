/*
 * Writes an Instant as ISO-8601 UTC text ending in Z and parses it back with Instant.parse;
 * malformed text throws DateTimeParseException.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

public class InstantTypeAdapter extends NotNullValueTypeAdapter<Instant> {
	@Override
	public void writeNotEmpty(JsonWriter out, Instant value) throws IOException {
		out.value(value.toString());
	}
	
	@Override
	public Instant readNotEmpty(JsonReader in) throws IOException {
		return Instant.parse(in.nextString());
	}
}
