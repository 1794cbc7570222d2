/*
 * Writes a rich-text Decoration as an object that pairs the runtime class name, under
 * "class_name", with the body that JsonUtils.GSON produces for the matching concrete type, under
 * "object". Reading picks the concrete type by comparing the stored name with the five known class
 * names.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.gluonhq.richtextarea.model.Decoration;
import com.gluonhq.richtextarea.model.ImageDecoration;
import com.gluonhq.richtextarea.model.ParagraphDecoration;
import com.gluonhq.richtextarea.model.TableDecoration;
import com.gluonhq.richtextarea.model.TextDecoration;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.editors.model.ResourceImageDecoration;
import de.selnenia.ewms.core.json.JsonUtils;

import java.io.IOException;

public class DecorationTypeAdapter extends NotNullValueTypeAdapter<Decoration> {

    /**
     * Fully qualified names of the five handled types, compared against the stored "class_name"
     * when reading.
     */
    private static final String IMAGE_DECORATION_CLASS = ImageDecoration.class.getName();
    private static final String PARAGRAPH_DECORATION_CLASS = ParagraphDecoration.class.getName();
    private static final String TABLE_DECORATION_CLASS = TableDecoration.class.getName();
    private static final String TEXT_DECORATION_CLASS = TextDecoration.class.getName();
    private static final String RESOURCE_IMAGE_DECORATION_CLASS = ResourceImageDecoration.class.getName();


    @Override
    public void writeNotEmpty(JsonWriter out, Decoration value) throws IOException {
        out.beginObject();
        out.name("class_name");
        // The runtime class name is written, while the body below is chosen by instanceof. A
        // reader recognises only the five exact names listed above.
        out.value(value.getClass().getName());
        out.name("object");
        // Each value is written as the concrete type that matches it, so Gson serialises that
        // type's fields and not just the Decoration interface.
        if (value instanceof ImageDecoration) {
            JsonUtils.GSON.toJson(value, ImageDecoration.class, out);
        } else if (value instanceof ParagraphDecoration) {
            JsonUtils.GSON.toJson(value, ParagraphDecoration.class, out);
        } else if (value instanceof TableDecoration) {
            JsonUtils.GSON.toJson(value, TableDecoration.class, out);
        } else if (value instanceof TextDecoration) {
            JsonUtils.GSON.toJson(value, TextDecoration.class, out);
        } else if (value instanceof ResourceImageDecoration) {
            JsonUtils.GSON.toJson(value, ResourceImageDecoration.class, out);
        } else {
            // A decoration of any other type keeps its class name but gets a null body.
            out.nullValue();
        }
        out.endObject();
    }

    @Override
    public Decoration readNotEmpty(JsonReader in) throws IOException {
        in.beginObject();
        // The key names are skipped and never checked, so this reader relies on "class_name"
        // coming before "object", as the writer emits them.
        in.nextName();
        String className = in.nextString();
        in.nextName();
        Decoration decoration;
        if (IMAGE_DECORATION_CLASS.equals(className)) {
            decoration = JsonUtils.GSON.fromJson(in, ImageDecoration.class);
        } else if (PARAGRAPH_DECORATION_CLASS.equals(className)) {
            decoration = JsonUtils.GSON.fromJson(in, ParagraphDecoration.class);
        } else if (TABLE_DECORATION_CLASS.equals(className)) {
            decoration = JsonUtils.GSON.fromJson(in, TableDecoration.class);
        } else if (TEXT_DECORATION_CLASS.equals(className)) {
            decoration = JsonUtils.GSON.fromJson(in, TextDecoration.class);
        } else if (RESOURCE_IMAGE_DECORATION_CLASS.equals(className)) {
            decoration = JsonUtils.GSON.fromJson(in, ResourceImageDecoration.class);
        } else {
            decoration = null;
        }

        // Consumes the closing brace of the wrapper object once its body has been read.
        in.endObject();
        return decoration;
    }
}
