/*
 * Serializes byte arrays by passing them to the base class's writeValue and reading them back with
 * readBytes, so the encoding on the wire is whatever those helpers define.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ByteArrayTypeAdapter extends NotNullValueTypeAdapter<byte[]> {

    @Override
    public void writeNotEmpty(JsonWriter out, byte[] value) throws IOException {
        writeValue(out, value);
    }

    @Override
    public byte[] readNotEmpty(JsonReader in) throws IOException {
        return readBytes(in);
    }
}
