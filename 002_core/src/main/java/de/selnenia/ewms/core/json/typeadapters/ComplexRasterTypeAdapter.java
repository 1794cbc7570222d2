/*
 * Stores a ComplexRaster enum constant as its name string.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.io.IOException;

public class ComplexRasterTypeAdapter extends NotNullValueTypeAdapter<ComplexRaster> {

    @Override
    public void writeNotEmpty(JsonWriter out, ComplexRaster value) throws IOException {
        out.value(value.name());
    }

    @Override
    public ComplexRaster readNotEmpty(JsonReader in) throws IOException {
        // valueOf needs an exact constant name, so renaming a constant stops older JSON from being
        // read.
        return ComplexRaster.valueOf(in.nextString());
    }

}
