/*
 * Serialises a PhysicalUnit as its key string and restores it through the
 * PhysicalUnit.getPhysicalUnit lookup, so a written key must be one that lookup resolves.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.units.PhysicalUnit;

import java.io.IOException;

public class PhysicalUnitTypeAdapter extends NotNullValueTypeAdapter<PhysicalUnit> {
    @Override
    public void writeNotEmpty(JsonWriter out, PhysicalUnit value) throws IOException {
        out.value(value.getKey());
    }

    @Override
    public PhysicalUnit readNotEmpty(JsonReader in) throws IOException {
        return PhysicalUnit.getPhysicalUnit(in.nextString());
    }
}
