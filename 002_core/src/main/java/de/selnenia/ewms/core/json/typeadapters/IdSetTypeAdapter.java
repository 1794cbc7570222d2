/*
 * Writes a set of id objects as a JSON array of ids and reads it back into a LinkedHashSet, which
 * keeps the array order and drops elements equal to an earlier one.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ui.model.IdObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class IdSetTypeAdapter<T extends IdObject> extends TypeAdapter<Set<T>> {
	private final Class<?> clazz;
	
	public IdSetTypeAdapter(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	@Override
	public void write(JsonWriter out, Set<T> values) throws IOException {
		out.beginArray();
		for (T t : values) {
			out.value(t.getId());
		}
		out.endArray();
	}
	
	@Override
	public Set<T> read(JsonReader in) throws IOException {
		Set<T> values = new LinkedHashSet<>();
		in.beginArray();
		try {
			while (in.hasNext()) {
				@SuppressWarnings("unchecked")
				T o = (T) clazz.getConstructor(int.class).newInstance(in.nextInt());
				values.add(o);
			}
		}
		catch (Exception ne) {
			throw new IOException(ne);
		}
		in.endArray();
		return values;
	}
}
