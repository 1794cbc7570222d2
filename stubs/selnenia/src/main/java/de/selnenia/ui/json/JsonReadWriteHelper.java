/*
 * Stand-in for the maker's UI JSON helpers (not served by any package registry).
 */
package de.selnenia.ui.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javafx.scene.paint.Color;

/**
 * Writes named values and reads them back in the same order. A read takes the next name and its
 * value, whatever the name is; a null value reads back as null.
 */
public final class JsonReadWriteHelper {

	private JsonReadWriteHelper() {
	}

	public static void writeValue(JsonWriter w, String name, String value) throws IOException {
		w.name(name).value(value);
	}

	public static void writeValue(JsonWriter w, String name, Number value) throws IOException {
		w.name(name).value(value);
	}

	public static void writeValue(JsonWriter w, String name, Boolean value) throws IOException {
		w.name(name).value(value);
	}

	/** Written as "#rrggbbaa". */
	public static void writeValue(JsonWriter w, String name, Color value) throws IOException {
		w.name(name).value(value == null ? null
				: String.format("#%02x%02x%02x%02x", Math.round(value.getRed() * 255), Math.round(value.getGreen() * 255),
						Math.round(value.getBlue() * 255), Math.round(value.getOpacity() * 255)));
	}

	public static String readString(JsonReader r) throws IOException {
		r.nextName();
		if (r.peek() == JsonToken.NULL) {
			r.nextNull();
			return null;
		}
		return r.nextString();
	}

	public static Double readDouble(JsonReader r) throws IOException {
		String value = readString(r);
		return value == null ? null : Double.valueOf(value);
	}

	public static Integer readInteger(JsonReader r) throws IOException {
		String value = readString(r);
		return value == null ? null : Integer.valueOf(value);
	}

	public static Boolean readBool(JsonReader r) throws IOException {
		r.nextName();
		if (r.peek() == JsonToken.NULL) {
			r.nextNull();
			return null;
		}
		return r.nextBoolean();
	}

	public static Color readColor(JsonReader r) throws IOException {
		String value = readString(r);
		return value == null ? null : Color.web(value);
	}
}
