/*
 * Writes a ZoneOffset through toString, giving forms such as +02:00, or Z for a zero offset, and
 * parses them back with ZoneOffset.of, which accepts both forms.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZoneOffset;

public class ZoneOffsetTypeAdapter extends NotNullValueTypeAdapter<ZoneOffset> {

    @Override
    public void writeNotEmpty(JsonWriter out, ZoneOffset value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public ZoneOffset readNotEmpty(JsonReader in) throws IOException {
        return ZoneOffset.of(in.nextString());
    }
}
