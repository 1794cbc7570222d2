/*
 * Converts a VarInstanceValuesCollectionMap to a JSON array of objects, and back. Each object
 * pairs an instance_id with a data_stream holding the collection's toByteArray output. Reading
 * rebuilds each collection from those bytes with IVarValuesCollection.create, so the two must stay
 * compatible. Reading also expects instance_id before data_stream, the order in which they are
 * written.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;

import java.io.IOException;
import java.util.Map;

public class VarInstanceVarValuesCollectionMapTypeAdapter extends NotNullValueTypeAdapter<VarInstanceValuesCollectionMap> {

    @Override
    protected VarInstanceValuesCollectionMap readNotEmpty(JsonReader in) throws IOException {

        VarInstanceValuesCollectionMap request = new VarInstanceValuesCollectionMap();

        in.beginArray();
        // read all instance ids and value collections
        while (in.hasNext()) {
            in.beginObject();
            VariableInstance instance = new VariableInstance(readInt("instance_id", in));
            byte[] data = readBytes("data_stream", in);
            IVarValuesCollection collection = IVarValuesCollection.create(data);
            in.endObject();
            request.put(instance,collection);
        }
        in.endArray();
        return request;
    }

    @Override
    protected void writeNotEmpty(JsonWriter out, VarInstanceValuesCollectionMap t) throws IOException {
        out.beginArray();
        // Objects follow the backing map's iteration order. Each key contributes only its id, so
        // reading yields instances that carry nothing but that id.
        for (Map.Entry<VariableInstance, IVarValuesCollection> entry : t.getBackingMap().entrySet()) {
            out.beginObject();
            writeValue(out,"instance_id", entry.getKey().getId());
            writeValue(out,"data_stream", entry.getValue().toByteArray());
            out.endObject();
        }
        out.endArray();
    }
}
