/*
 * Base class for the type adapters: the final write and read handle JSON null, so subclasses
 * implement writeNotEmpty and readNotEmpty for non-null values only. Static helpers read or write
 * one field at a time, checking its name, mapping JSON null to a null object, Base64-encoding byte
 * arrays and spelling NaN and infinities as marker strings. The named read helpers expect the
 * reader to sit at a field name inside an object, so callers open and close the object around
 * them. Other helpers pack int and long arrays into big-endian bytes for Base64 fields.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;

import javafx.scene.paint.Color;

public abstract class NotNullValueTypeAdapter<T> extends TypeAdapter<T> {
	/**
	 * Marker strings for non-finite numbers, which JSON has no literal for; writeValue emits them
	 * and readDoubleObj and readFloatObj map them back.
	 */
	public static final String NaN = "NaN";
	public static final String PositiveInfinity = "+Inf";
	public static final String NegativeInfinity = "-Inf";
	
	@Override
	public final void write(JsonWriter out, T value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		this.writeNotEmpty(out, value);
	}
	
	protected abstract void writeNotEmpty(JsonWriter out, T value) throws IOException;
	
	@Override
	public final T read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return this.readNotEmpty(in);
	}
	
	protected abstract T readNotEmpty(JsonReader in) throws IOException;
	
	/**
	 * Reads the next field name and throws an IOException if it differs from expectedName; a null
	 * expectedName skips the check and accepts any name.
	 */
	public static void readName(String expectedName, JsonReader reader) throws IOException {
		String name = reader.nextName();
		if (expectedName != null && !expectedName.equals(name)) throw new IOException(String.format("%s does not match expected token %s", name, expectedName));
	}
	
	/**
	 * Boxed variant that turns JSON null into null, while readInt hands the token straight to
	 * nextInt.
	 */
	public static Integer readInteger(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return reader.nextInt();
	}
	
	public static int readInt(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		return reader.nextInt();
	}
	
	public static long readLong(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		return reader.nextLong();
	}
	
	public static Long readLongObj(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return reader.nextLong();
	}
	
	/**
	 * Reads a double with no preceding name: a number is returned as is, and the strings NaN, +Inf
	 * and -Inf give the matching special values.
	 */
	public static Double readDoubleObj(JsonReader reader) throws IOException {
		JsonToken jt = reader.peek();
		switch (jt) {
			case STRING:
				String fs = reader.nextString();
				switch (fs) {
					case NaN:
						return Double.NaN;
					case PositiveInfinity:
						return Double.POSITIVE_INFINITY;
					case NegativeInfinity:
						return Double.NEGATIVE_INFINITY;
				}
				reader.nextNull();
				return null;
			case NUMBER:
				return Double.valueOf(reader.nextDouble()).doubleValue();
			default:
				// This branch takes a JSON null, consumes it and returns null.
				reader.nextNull();
				return null;
		}
	}
	
	/**
	 * Turns a missing value into NaN: a JSON null field reads as Double.NaN, the string +Inf as
	 * positive infinity.
	 */
	public static double readDouble(String expectedName, JsonReader reader) throws IOException {
		Double d = readDoubleObj(expectedName, reader);
		return d == null ? Double.NaN : d;
	}
	
	public static Double readDoubleObj(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		return readDoubleObj(reader);
	}
	
	public static float readFloat(String expectedName, JsonReader reader) throws IOException {
		Float f = readFloatObj(expectedName, reader);
		return f == null ? Float.NaN : f;
	}
	
	/**
	 * Same mapping as readDoubleObj, but the number is read as a double and then narrowed to
	 * float.
	 */
	public static Float readFloatObj(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		JsonToken jt = reader.peek();
		switch (jt) {
			case STRING:
				String fs = reader.nextString();
				switch (fs) {
					case NaN:
						return Float.NaN;
					case PositiveInfinity:
						return Float.POSITIVE_INFINITY;
					case NegativeInfinity:
						return Float.NEGATIVE_INFINITY;
				}
				reader.nextNull();
				return null;
			case NUMBER:
				return Double.valueOf(reader.nextDouble()).floatValue();
			default:
				reader.nextNull();
				return null;
		}
	}
	
	public static String readString(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return reader.nextString();
	}
	
	/**
	 * Needs the exact constant name that writeValue stores through name(); an unknown name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	public static <T extends Enum<T>> T readEnum(JsonReader reader, Class<T> clazz) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return Enum.valueOf(clazz, reader.nextString());
	}
	
	public static <T extends Enum<T>> T readEnum(String expectedName, JsonReader reader, Class<T> clazz) throws IOException {
		readName(expectedName, reader);
		return readEnum(reader, clazz);
	}
	
	/**
	 * No null case here; readBoolean is the variant that maps JSON null to null.
	 */
	public static boolean readBool(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		return reader.nextBoolean();
	}
	
	public static Boolean readBoolean(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return reader.nextBoolean();
	}
	
	/**
	 * Reads the field name without comparing it, then narrows the int to a byte, so a stored 200
	 * reads back as -56.
	 */
	public static Byte readByte(JsonReader reader) throws IOException {
		reader.nextName();
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return Integer.valueOf(reader.nextInt()).byteValue();
	}
	
	/**
	 * Decodes a Base64 string into bytes or returns null for JSON null; text that is not Base64
	 * makes the decoder throw IllegalArgumentException.
	 */
	public static byte[] readBytes(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return Base64.getDecoder().decode(reader.nextString());
	}
	
	public static byte[] readBytes(String expectedName, JsonReader reader) throws IOException {
		readName(expectedName, reader);
		return readBytes(reader);
	}
	
	/**
	 * Named writeValue overloads write the field name first and then either the value or JSON
	 * null, mirroring the named read helpers.
	 */
	public static void writeValue(JsonWriter writer, String name, Integer value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value);
		}
		else {
			writer.nullValue();
		}
	}
	
	public static void writeValue(JsonWriter writer, String name, Long value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value);
		}
		else {
			writer.nullValue();
		}
	}
	
	/**
	 * Finite values are written as numbers and NaN or the infinities as marker strings, so the
	 * writer is never given a non-finite number.
	 */
	public static void writeValue(JsonWriter writer, Double value) throws IOException {
		if (value != null) {
			if (value.isNaN()) {
				writer.value(NaN);
			}
			else if (value == Double.POSITIVE_INFINITY) {
				writer.value(PositiveInfinity);
			}
			else if (value == Double.NEGATIVE_INFINITY) {
				writer.value(NegativeInfinity);
			}
			else {
				writer.value(value);
			}
		}
		else {
			writer.nullValue();
		}
	}
	
	public static void writeValue(JsonWriter writer, String name, Double value) throws IOException {
		writer.name(name);
		writeValue(writer, value);
	}
	
	/**
	 * Same marker handling as the Double overload, applied to floats.
	 */
	public static void writeValue(JsonWriter writer, String name, Float value) throws IOException {
		writer.name(name);
		if (value != null) {
			if (value.isNaN()) {
				writer.value(NaN);
			}
			else if (value == Float.POSITIVE_INFINITY) {
				writer.value(PositiveInfinity);
			}
			else if (value == Float.NEGATIVE_INFINITY) {
				writer.value(NegativeInfinity);
			}
			else {
				writer.value(value);
			}
		}
		else {
			writer.nullValue();
		}
	}
	
	public static <T extends Enum<T>> void writeValue(JsonWriter writer, String name, Enum<T> value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value.name());
		}
		else {
			writer.nullValue();
		}
	}
	
	public static void writeValue(JsonWriter writer, String name, String value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value);
		}
		else {
			writer.nullValue();
		}
	}
	
	public static void writeValue(JsonWriter writer, String name, Boolean value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value);
		}
		else {
			writer.nullValue();
		}
	}
	
	/**
	 * Delegates to the String overload with the color's toString text, so a null color becomes a
	 * JSON null field.
	 */
	public static void writeValue(JsonWriter writer, String name, Color color) throws IOException {
		writeValue(writer, name, color != null ? color.toString() : null);
	}
	
	/**
	 * Written as an int number, which readByte narrows back to a byte.
	 */
	public static void writeValue(JsonWriter writer, String name, Byte value) throws IOException {
		writer.name(name);
		if (value != null) {
			writer.value(value.intValue());
		}
		else {
			writer.nullValue();
		}
	}
	
	/**
	 * Base64-encodes the bytes as one string, the inverse of readBytes; null is written as JSON
	 * null.
	 */
	public static void writeValue(JsonWriter writer, byte[] value) throws IOException {
		if (value != null) {
			writer.value(Base64.getEncoder().encodeToString(value));
		}
		else {
			writer.nullValue();
		}
	}
	
	public static void writeValue(JsonWriter writer, String name, byte[] value) throws IOException {
		writer.name(name);
		writeValue(writer, value);
	}
	
	public static void writeNullValue(JsonWriter writer, String name) throws IOException {
		writer.name(name);
		writer.nullValue();
	}
	
	/**
	 * Packs each int as 4 big-endian bytes, so {1, 256} becomes 0,0,0,1,0,0,1,0; null input gives
	 * null.
	 */
	public static byte[] toByteArray(int[] value) {
		if (value == null) return null;
		ByteBuffer buffer = ByteBuffer.allocate(value.length * 4);
		for (int v : value) buffer.putInt(v);
		return buffer.array();
	}
	
	/**
	 * Packs each long as 8 big-endian bytes, so n values give 8n bytes; null gives null.
	 */
	public static byte[] toByteArray(long[] value) {
		if (value == null) return null;
		ByteBuffer buffer = ByteBuffer.allocate(value.length * 8);
		for (long v : value) buffer.putLong(v);
		return buffer.array();
	}
	
	/**
	 * Inverse of the int packing: one int per 4 bytes, and integer division drops trailing bytes,
	 * so 6 bytes give one int.
	 */
	public static int[] toIntArray(byte[] value) {
		if (value == null) return null;
		ByteBuffer buffer = ByteBuffer.wrap(value);
		int[] resultArray = new int[value.length / 4];
		for (int i = 0; i < resultArray.length; ++i) {
			resultArray[i] = buffer.getInt();
		}
		return resultArray;
	}
	
	/**
	 * Inverse of the long packing: one long per 8 bytes, with trailing bytes short of 8 ignored.
	 */
	public static long[] toLongArray(byte[] value) {
		if (value == null) return null;
		ByteBuffer buffer = ByteBuffer.wrap(value);
		long[] resultArray = new long[value.length / 8];
		for (int i = 0; i < resultArray.length; ++i) {
			resultArray[i] = buffer.getLong();
		}
		return resultArray;
	}
}
