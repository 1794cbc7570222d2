/*
 * Writes a Duration as its ISO-8601 text, such as PT1H30M for ninety minutes, and parses that text
 * back; the base class handles null.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Duration;

public class DurationTypeAdapter extends NotNullValueTypeAdapter<Duration> {
	@Override
	public void writeNotEmpty(JsonWriter out, Duration value) throws IOException {
		out.value(value.toString());
	}
	
	@Override
	public Duration readNotEmpty(JsonReader in) throws IOException {
		return Duration.parse(in.nextString());
	}
}
