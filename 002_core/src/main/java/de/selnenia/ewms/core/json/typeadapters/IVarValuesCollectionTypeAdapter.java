/*
 * Stores a value collection as a JSON object with the single field data_stream, whose Base64
 * string holds the collection's byte form; reading rebuilds it through
 * IVarValuesCollection.create.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.variable.value.IVarValuesCollection;

import java.io.IOException;

public class IVarValuesCollectionTypeAdapter extends NotNullValueTypeAdapter<IVarValuesCollection> {
	@Override
	protected IVarValuesCollection readNotEmpty(JsonReader reader) throws IOException {
		reader.beginObject();
		// readBytes throws an IOException if the first field is not named data_stream.
		byte[] data = readBytes("data_stream", reader);
		IVarValuesCollection collection = IVarValuesCollection.create(data);
		reader.endObject();
		return collection;
	}
	
	@Override
	protected void writeNotEmpty(JsonWriter writer, IVarValuesCollection t) throws IOException {
		writer.beginObject();
		writeValue(writer, "data_stream", t.toByteArray());
		writer.endObject();
	}
}
