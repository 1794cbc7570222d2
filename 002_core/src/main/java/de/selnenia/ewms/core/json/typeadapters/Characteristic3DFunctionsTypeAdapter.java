/*
 * Converts a Characteristic3DFunctions collection to and from a JSON array in which each element
 * is an object with the start Instant under "from" and a Characteristic3DFunction under
 * "function". The nested values are handled by JsonUtils.GSON.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.characteristic.Characteristic3DFunction;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctions;
import de.selnenia.ewms.core.json.JsonUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

public class Characteristic3DFunctionsTypeAdapter extends NotNullValueTypeAdapter<Characteristic3DFunctions> {

    @Override
    public void writeNotEmpty(JsonWriter out, Characteristic3DFunctions value) throws IOException {
        out.beginArray();
        // Each map entry becomes one array element, in the order that entrySet yields them.
        for (Map.Entry<Instant, Characteristic3DFunction> entry : value.entrySet()) {
            out.beginObject();
            out.name("from");
            JsonUtils.GSON.toJson(entry.getKey(), Instant.class, out);
            out.name("function");
            JsonUtils.GSON.toJson(entry.getValue(), Characteristic3DFunction.class, out);
            out.endObject();
        }
        out.endArray();
    }

    @Override
    public Characteristic3DFunctions readNotEmpty(JsonReader in) throws IOException {
        Characteristic3DFunctions functions = new Characteristic3DFunctions();
        in.beginArray();
        while (in.hasNext()) {
            in.beginObject();
            // The names are requested in the fixed order "from" and then "function", so JSON whose
            // keys are swapped does not match this reader.
            readName("from", in);
            Instant from = JsonUtils.GSON.fromJson(in, Instant.class);
            readName("function", in);
            Characteristic3DFunction function = JsonUtils.GSON.fromJson(in, Characteristic3DFunction.class);
            // Stores the function under its start instant, and endObject then closes the element
            // before the loop checks for the next one.
            functions.put(from, function);
            in.endObject();
        }

        in.endArray();
        return functions;
    }


}
