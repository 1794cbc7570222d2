/*
 * Writes a list of id objects as a JSON array of their ids and reads such an array back into new
 * instances of the constructor's class, keeping array order.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ui.model.IdObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IdListTypeAdapter<T extends IdObject> extends TypeAdapter<List<T>> {
	/**
	 * Needs a public constructor taking one int, since read builds each element from its id
	 * through it.
	 */
	private final Class<?> clazz;
	
	public IdListTypeAdapter(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	@Override
	public void write(JsonWriter out, List<T> values) throws IOException {
		out.beginArray();
		for (T t : values) {
			out.value(t.getId());
		}
		out.endArray();
	}
	
	@Override
	public List<T> read(JsonReader in) throws IOException {
		List<T> values = new ArrayList<>();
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
