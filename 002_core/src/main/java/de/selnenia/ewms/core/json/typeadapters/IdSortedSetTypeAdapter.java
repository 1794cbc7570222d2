/*
 * Writes a sorted set of id objects as a JSON array of ids in the set's order, and reads it back
 * into a TreeSet ordered by the elements' natural ordering.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ui.model.IdObject;

import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

public class IdSortedSetTypeAdapter<T extends IdObject> extends TypeAdapter<SortedSet<T>> {
	private final Class<?> clazz;
	
	public IdSortedSetTypeAdapter(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	@Override
	public void write(JsonWriter out, SortedSet<T> values) throws IOException {
		out.beginArray();
		for (T t : values) {
			out.value(t.getId());
		}
		out.endArray();
	}
	
	@Override
	public SortedSet<T> read(JsonReader in) throws IOException {
		// TreeSet needs Comparable elements; otherwise add throws ClassCastException, which the
		// catch wraps in an IOException. Elements that compare equal collapse to one.
		SortedSet<T> values = new TreeSet<>();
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
