/*
 * Stores a JavaFX Color as its toString text and parses it back with Paint.valueOf.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class ColorTypeAdapter extends NotNullValueTypeAdapter<Color> {

    @Override
    public void writeNotEmpty(JsonWriter out, Color value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public Color readNotEmpty(JsonReader in) throws IOException {
        // Paint.valueOf can also return non-Color paints, so any text that parses to a different
        // kind of paint fails this cast.
        return (Color) Paint.valueOf(in.nextString());
    }
}
