/*
 * Converts an OperationResult to a JSON object with the keys object_id, type, message and
 * internal_message, and back. Reading accepts the keys in any order. It leaves any missing key's
 * field null and throws on an unknown key. Writing always emits all four keys in a fixed order,
 * with a JSON null for an absent object id.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;

import java.io.IOException;
import java.io.Serializable;

public class OperationResultTypeAdapter extends NotNullValueTypeAdapter<OperationResult> {
    @SuppressWarnings("rawtypes")
    @Override
    protected OperationResult readNotEmpty(JsonReader in) throws IOException {
        // data fields
        Serializable objectId = null;
        ResultType type = null;
        String message = null;
        String internalMessage = null;

        // read json
        in.beginObject();
        // Each pass consumes one name and its value, so every branch must also consume a JSON null
        // explicitly; otherwise the next nextName call would land on a value token.
        while(in.hasNext()) {
            // get json name
            String name = in.nextName();
            switch (name) {
                case "object_id":
                    // The id keeps its JSON kind: a number such as 42 becomes an Integer, a string
                    // such as "A-7" stays a String, and any other token is consumed as null.
                    if (in.peek() == JsonToken.NUMBER) {
                        objectId = in.nextInt();
                    } else if (in.peek() == JsonToken.STRING) {
                        objectId = in.nextString();
                    } else {
                        in.nextNull();
                    }
                    break;
                case "type":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        String typeName = in.nextString();
                        // Enum.valueOf throws IllegalArgumentException when the text is not the
                        // exact name of a ResultType constant.
                        type = Enum.valueOf(ResultType.class,typeName);
                    }
                    break;
                case "message":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        message = in.nextString();
                    }
                    break;
                case "internal_message":
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        internalMessage = in.nextString();
                    }
                    break;
                default:
                    // Unknown keys are rejected rather than skipped, so a producer that adds a
                    // field makes reading fail until this switch handles that key.
                    throw new IllegalArgumentException("Unexpected value: " + name);
            }
        }
        in.endObject();

        // return result type object
        return new OperationResult(objectId, type, message, internalMessage);
    }

    @Override
    protected void writeNotEmpty(JsonWriter out, OperationResult value) throws IOException {
        out.beginObject();
        out.name("object_id");
        // Only an Integer id is written as a JSON number. Any other non-null id, a Long for
        // example, is written via toString and therefore reads back as a String.
        if (value.getObjectId() instanceof Integer) {
            out.value(((Integer) value.getObjectId()).intValue());
        } else {
            if (value.getObjectId() != null) {
                out.value(value.getObjectId().toString());
            } else {
                out.nullValue();
            }
        }
        writeValue(out, "type", value.getType());
        writeValue(out, "message", value.getMessage());
        writeValue(out, "internal_message", value.getInternalMessage());
        out.endObject();
    }
}
