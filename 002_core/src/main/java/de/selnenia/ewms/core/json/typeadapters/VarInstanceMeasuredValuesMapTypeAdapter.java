/*
 * Converts a VarInstanceMeasuredValuesMap to a JSON array with one object per variable instance,
 * and back. Each object holds an instance_id and a values array. Each measured value is an object
 * of start_timestamp, end_timestamp, value and quality. writeNotEmpty emits these names in exactly
 * the order readNotEmpty reads them.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class VarInstanceMeasuredValuesMapTypeAdapter extends NotNullValueTypeAdapter<VarInstanceMeasuredValuesMap> {

    @Override
    protected VarInstanceMeasuredValuesMap readNotEmpty(JsonReader in) throws IOException {

        VarInstanceMeasuredValuesMap request = new VarInstanceMeasuredValuesMap();

        in.beginArray();
        // read all instance ids and measured values
        while (in.hasNext()) {
            in.beginObject();
            // The instance is rebuilt from its id alone, so this format carries no other
            // VariableInstance state.
            VariableInstance instance = new VariableInstance(readInt("instance_id", in));
            readName("values", in);
            ArrayList<MeasuredValue> values = new ArrayList<>();
            in.beginArray();
            while (in.hasNext()) {
                in.beginObject();
                long startTimestamp = readLong("start_timestamp", in);
                long endTimestamp = readLong("end_timestamp", in);
                double value = readDouble("value", in);
                double quality = readDouble("quality", in);
                in.endObject();
                MeasuredValue mv = new MeasuredValue(startTimestamp, endTimestamp, value, quality);
                values.add(mv);
            }
            in.endArray();
            in.endObject();
            // Values are gathered in a list because their count is only known once the inner array
            // ends, and then turned into the array the map stores. An instance with an empty
            // values array maps to a zero-length array.
            request.put(instance, values.stream().toArray(MeasuredValue[]::new));

        }
        in.endArray();
        return request;
    }

    @Override
    protected void writeNotEmpty(JsonWriter out, VarInstanceMeasuredValuesMap t) throws IOException {
        out.beginArray();
        // Entries are written in the backing map's iteration order, and each instance is
        // represented only by getId.
        for (Map.Entry<VariableInstance, MeasuredValue[]> entry : t.getBackingMap().entrySet()) {
            out.beginObject();
            writeValue(out, "instance_id", entry.getKey().getId());
            out.name("values");
            out.beginArray();
            for (MeasuredValue mv : entry.getValue()) {
                out.beginObject();
                writeValue(out, "start_timestamp", mv.getStartTimestamp());
                writeValue(out, "end_timestamp", mv.getEndTimestamp());
                writeValue(out, "value", mv.getValue());
                writeValue(out, "quality", mv.getQuality());
                out.endObject();
            }
            out.endArray();
            out.endObject();
        }
        out.endArray();
    }
}
