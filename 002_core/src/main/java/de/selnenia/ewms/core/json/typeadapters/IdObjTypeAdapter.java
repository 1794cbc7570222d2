/*
 * Writes one id object as an object with a single id field, null when it has no id, and writes
 * JSON null for a null object. Reading uses the no-argument constructor for a null id and the int
 * constructor for a number.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ui.model.IdObject;

import java.io.IOException;

public class IdObjTypeAdapter<T extends IdObject> extends TypeAdapter<T> {
	private final Class<?> clazz;
	
	public IdObjTypeAdapter(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	@Override
	public void write(JsonWriter out, T value) throws IOException {
		if (value == null) {
			out.nullValue();
		}
		else {
			out.beginObject();
			out.name("id");
			if (value.getId() != null) {
				out.value(value.getId());
			}
			else {
				out.nullValue();
			}
			out.endObject();
		}
		
	}
	
	@Override
	public T read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		
		in.beginObject();
		try {
			String name = in.nextName();
			// The object must start with the id field; any other name aborts the read.
			if (!"id".equals(name)) throw new IllegalStateException("Wrong field name: " + name);
			
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				@SuppressWarnings("unchecked")
				T o = (T) clazz.getConstructor().newInstance();
				return o;
			}
			else {
				@SuppressWarnings("unchecked")
				T o = (T) clazz.getConstructor(int.class).newInstance(in.nextInt());
				return o;
			}
		}
		catch (Exception ne) {
			// Failures, including the wrong-name exception above and a missing constructor, are
			// printed and turned into a null result instead of being thrown.
			ne.printStackTrace();
			return null;
		}
		finally {
			in.endObject();
		}
	}
}
