/*
 * Converts DependencyKey values to and from a JSON object with a "type" field and an "id" field,
 * where the form of "id" depends on the key type. Limit and link keys carry a null id, explicit,
 * variable, characteristic and property keys carry a string, and custom-algorithm and
 * object-property keys carry a nested object written by JsonUtils.GSON. Reading dispatches on the
 * stored type to construct the matching key subclass.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.calculated.dependencies.Characteristic2DDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKeyType;
import de.selnenia.ewms.core.variable.calculated.dependencies.ExplicitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.LinkDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.LowerLimitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.ObjectPropertyDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.PropertyReferenceDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.UpperLimitDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableReferenceDependencyKey;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;

import java.io.IOException;

public class DependencyKeyTypeAdapter extends NotNullValueTypeAdapter<DependencyKey<?>> {

    @Override
    public void writeNotEmpty(JsonWriter out, DependencyKey<?> value) throws IOException {
        out.beginObject();
        // The type is written before "id" because the reader needs it to know how to decode the
        // id.
        writeValue(out, "type", value.getType());
        out.name("id");
        switch (value.getType()) {
            // These three key types carry no id, so an explicit null is written to keep the "id"
            // field present for the reader.
            case LowerLimit:
            case UpperLimit:
            case Link:
                out.nullValue();
                break;
            case ExplicitDependency:
                // The id is cast to String here, and JsonWriter writes a null string as JSON null,
                // which is why the reader accepts both forms for this type.
                out.value((String) value.getId());
                break;
            case CustomAlgorithm:
                // The id is written as an object through the shared Gson instance, once as an
                // AlgorithmDescriptor and once as a StructureObject, so its shape follows those
                // types' serialization.
                JsonUtils.GSON.toJson(value.getId(), AlgorithmDescriptor.class, out);
                break;
            case ObjectProperty:
                JsonUtils.GSON.toJson(value.getId(), StructureObject.class, out);
                break;
            case Characteristic2D:
            case VariableReference:
                out.value((String) value.getId());
                break;
            case PropertyReference:
                out.value((String) value.getId());
                break;
            // Any other type gets a null id.
            default:
                out.nullValue();
                break;
        }
        out.endObject();
    }

    @Override
    public DependencyKey<?> readNotEmpty(JsonReader in) throws IOException {
        in.beginObject();
        try {
            // readEnum reads the "type" field by name, and readName then positions the reader on
            // "id", so the writer's field order is required.
            DependencyKeyType type = readEnum("type", in, DependencyKeyType.class);
            readName("id", in);
            switch (type) {
                case LowerLimit:
                    // The null id is consumed so the reader sits at the end of the object before
                    // finally closes it.
                    in.nextNull();
                    return new LowerLimitDependencyKey();
                case UpperLimit:
                    in.nextNull();
                    return new UpperLimitDependencyKey();
                case Link:
                    in.nextNull();
                    return new LinkDependencyKey();
                case ExplicitDependency:
                    // peek decides between the two forms the writer can produce, a string id or
                    // null.
                    if (in.peek() == JsonToken.STRING) {
                        return new ExplicitDependencyKey(in.nextString());
                    } else {
                        in.nextNull();
                        return new ExplicitDependencyKey(null);
                    }
                case VariableReference:
                    // These types expect a string id, which matches the writer's String casts.
                    return new VariableReferenceDependencyKey(in.nextString());
                case Characteristic2D:
                    return new Characteristic2DDependencyKey(in.nextString());
                case CustomAlgorithm:
                    // The nested object is decoded with the same types the writer used, which
                    // keeps round trips symmetric.
                    return new CustomAlgorithmDependencyKey(JsonUtils.GSON.fromJson(in, AlgorithmDescriptor.class));
                case ObjectProperty:
                    return new ObjectPropertyDependencyKey(JsonUtils.GSON.fromJson(in, StructureObject.class));
                case PropertyReference:
                    return new PropertyReferenceDependencyKey(in.nextString());
                default:
                    // For an unhandled type the null id is consumed and the method falls through
                    // to return null.
                    in.nextNull();
                    break;
            }
            return null;
        } finally {
            in.endObject();
        }
    }
}
