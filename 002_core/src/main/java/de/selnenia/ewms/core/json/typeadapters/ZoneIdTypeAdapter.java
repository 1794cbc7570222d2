/*
 * Writes a ZoneId as its ID string and parses it back with ZoneId.of, so a region such as
 * Europe/Berlin or an offset ID such as +02:00 round-trips unchanged.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZoneId;

public class ZoneIdTypeAdapter extends NotNullValueTypeAdapter<ZoneId> {
    @Override
    public void writeNotEmpty(JsonWriter out, ZoneId value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public ZoneId readNotEmpty(JsonReader in) throws IOException {
        return ZoneId.of(in.nextString());
    }
}
