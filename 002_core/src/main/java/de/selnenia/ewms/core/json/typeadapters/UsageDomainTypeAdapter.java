/*
 * Writes a UsageDomain as its toString text and rebuilds it by passing the read string to the
 * UsageDomain constructor.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.units.UsageDomain;

import java.io.IOException;

public class UsageDomainTypeAdapter extends NotNullValueTypeAdapter<UsageDomain> {
    @Override
    public void writeNotEmpty(JsonWriter out, UsageDomain value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public UsageDomain readNotEmpty(JsonReader in) throws IOException {
        return new UsageDomain(in.nextString());
    }
}
