/*
 * Writes a Characteristic2DFunctions collection as a JSON array of objects, each holding an
 * Instant under "from" and a Characteristic2DFunction under "function". Both nested values go
 * through JsonUtils.GSON, and reading rebuilds the collection entry by entry.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctions;
import de.selnenia.ewms.core.json.JsonUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

public class Characteristic2DFunctionsTypeAdapter extends NotNullValueTypeAdapter<Characteristic2DFunctions> {

    @Override
    public void writeNotEmpty(JsonWriter out, Characteristic2DFunctions value) throws IOException {
        out.beginArray();
        // Entries come out in the collection's own iteration order. For example, two entries give
        // [{"from":…,"function":…},{"from":…,"function":…}].
        for (Map.Entry<Instant, Characteristic2DFunction> entry : value.entrySet()) {
            out.beginObject();
            out.name("from");
            JsonUtils.GSON.toJson(entry.getKey(), Instant.class, out);
            out.name("function");
            JsonUtils.GSON.toJson(entry.getValue(), Characteristic2DFunction.class, out);
            out.endObject();
        }
        out.endArray();
    }

    @Override
    public Characteristic2DFunctions readNotEmpty(JsonReader in) throws IOException {
        Characteristic2DFunctions functions = new Characteristic2DFunctions();
        in.beginArray();
        while (in.hasNext()) {
            in.beginObject();
            // The reader is positional: readName is called for "from" before "function", which is
            // the order the writer emits them in.
            readName("from", in);
            Instant from = JsonUtils.GSON.fromJson(in, Instant.class);
            readName("function", in);
            Characteristic2DFunction function = JsonUtils.GSON.fromJson(in, Characteristic2DFunction.class);
            // Each decoded pair is put back under its start instant, which rebuilds the collection
            // from the array.
            functions.put(from, function);
            in.endObject();
        }

        in.endArray();
        return functions;
    }


}
