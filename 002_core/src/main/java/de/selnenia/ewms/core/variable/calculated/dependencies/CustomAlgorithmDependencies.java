/*
 * Keeps the named dependencies of a custom-formula variable in a key-sorted map and converts them
 * to and from JSON. A single Gson instance, built once in the static initializer, carries a
 * hand-written TypeAdapter. Its write emits each map entry as an object with its key, a type tag
 * and a value object. Its read walks the same layout back, dispatching on the tag to a field
 * reader for each of the four reference kinds. toJson and parse are thin wrappers over that Gson
 * instance, and CONVERTER routes JavaFX string conversion through them.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;
import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;
import de.selnenia.ewms.core.variable.calculated.VariableReference;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.StringConverter;

/**
* Контейнер зависимостей для переменных с настраиваемой формулой
*
*/
public class CustomAlgorithmDependencies {
    /**
     * Built once in the static initializer and holding the custom adapter, so every toJson and
     * parse call goes through it.
     */
    private static final Gson gson;
    /**
     * Maps instances to and from their JSON text for JavaFX, turning a null object into null and
     * null or empty text into null.
     */
    public static final StringConverter<CustomAlgorithmDependencies> CONVERTER;
    /**
     * Maps dependency key to reference object; TreeMap keeps keys sorted, so JSON output lists
     * entries in ascending key order, and a null key throws NullPointerException.
     */
    private Map<String, Object> dependencies = new TreeMap<>();

    static {
        GsonBuilder builder = new GsonBuilder();
        // Pretty printing only changes the whitespace of the output; the reader accepts either
        // form.
        builder.setPrettyPrinting();
        // Without this, out.value(null) in the field writers would drop the pending name along
        // with the value; with it, a null string is written as an explicit JSON null.
        builder.serializeNulls();
        builder.registerTypeAdapter(CustomAlgorithmDependencies.class, new TypeAdapter<CustomAlgorithmDependencies>() {
            // Writes the fields of a VariableReference into an object the caller has already
            // opened; the caller also closes it.
            public void writeVarRef(JsonWriter out, VariableReference value) throws IOException {
                out.name("variable_name");
                out.value(value.getVariableName());
                out.name("search_policy");
                out.value(value.getSearchPolicy().name());
            }

            // Reads fields until the enclosing object ends and returns null if either field is
            // missing, leaving endObject to the caller.
            public VariableReference readVarRef(final JsonReader in) throws IOException {
                String variableName = null;
                SearchPolicy searchPolicy = null;
                while (in.hasNext()) {
                    switch(in.nextName()) {
                        case "variable_name":
                            variableName = in.nextString();
                            break;
                        case "search_policy":
                            // Enum.valueOf throws IllegalArgumentException for a name that is not
                            // a SearchPolicy constant, which aborts the whole parse.
                            searchPolicy = Enum.valueOf(SearchPolicy.class, in.nextString());
                            break;
                        default:
                            break;
                    }
                }
                return (variableName != null) && (searchPolicy != null) ? new VariableReference(variableName, searchPolicy) : null;
            }

            public void writeVarInstRef(JsonWriter out, VariableInstanceReference value) throws IOException {
                out.name("variable_name");
                out.value(value.getVariableName());
                out.name("structure_object_key");
                out.value(value.getStructureObjectKey());
            }

            // Same pattern as readVarRef, but pairs the variable name with a structure-object key.
            public VariableInstanceReference readVarInstRef(final JsonReader in) throws IOException {
                String variableName = null;
                String objectKey = null;
                while (in.hasNext()) {
                    switch(in.nextName()) {
                        case "variable_name":
                            variableName = in.nextString();
                            break;
                        case "structure_object_key":
                            objectKey = in.nextString();
                            break;
                        default:
                            break;
                    }
                }
                return (variableName != null) && (objectKey != null) ? new VariableInstanceReference(variableName, objectKey) : null;
            }

            // Stores the property as its group key and property key only, not the Property object
            // itself.
            public void writePropRef(JsonWriter out, PropertyReference value) throws IOException{
                out.name("property_group_key");
                out.value(value.getProperty().getGroup().getKey());
                out.name("property_key");
                out.value(value.getProperty().getKey());
                out.name("search_policy");
                out.value(value.getSearchPolicy().name());
            }

            public PropertyReference readPropRef(final JsonReader in) throws IOException{
                String propertyGroupKey = null;
                String propertyKey = null;
                SearchPolicy searchPolicy = null;
                while (in.hasNext()) {
                    switch(in.nextName()) {
                        case "property_group_key":
                            propertyGroupKey = in.nextString();
                            break;
                        case "property_key":
                            propertyKey = in.nextString();
                            break;
                        case "search_policy":
                            searchPolicy = Enum.valueOf(SearchPolicy.class, in.nextString());
                            break;
                        default:
                            break;
                    }
                }
                if ((propertyGroupKey != null) && (propertyKey != null) && (searchPolicy != null)) {
                    // Rebuilds a Property from its two keys, passing null for the other
                    // constructor arguments, so the reference holds a new Property object, not the
                    // one that was serialized.
                    Property prop = new Property(new PropertyGroup(null, propertyGroupKey), propertyKey, null);
                    return new PropertyReference(prop, searchPolicy);
                }
                return null;
            }

            public void writePropInstRef(JsonWriter out, PropertyInstanceReference value) throws IOException{
                out.name("property_group_key");
                out.value(value.getProperty().getGroup().getKey());
                out.name("property_key");
                out.value(value.getProperty().getKey());
                out.name("structure_object_key");
                out.value(value.getStructureObjectKey());
            }

            // Same key pattern as readPropRef plus the structure-object key; returns null unless
            // all three fields are present.
            public PropertyInstanceReference readPropInstRef(final JsonReader in) throws IOException{
                String propertyGroupKey = null;
                String propertyKey = null;
                String objectKey = null;
                while (in.hasNext()) {
                    switch(in.nextName()) {
                        case "property_group_key":
                            propertyGroupKey = in.nextString();
                            break;
                        case "property_key":
                            propertyKey = in.nextString();
                            break;
                        case "structure_object_key":
                            objectKey = in.nextString();
                            break;
                        default:
                            break;
                    }
                }
                if ((propertyGroupKey != null) && (propertyKey != null) && (objectKey != null)) {
                    Property prop = new Property(new PropertyGroup(null, propertyGroupKey), propertyKey, null);
                    return new PropertyInstanceReference(prop, objectKey);
                }
                return null;
            }

            @Override
            public CustomAlgorithmDependencies read(final JsonReader in) throws IOException {
                CustomAlgorithmDependencies deps = new CustomAlgorithmDependencies();
                in.beginObject();
                String name = in.nextName();
                if ("dependencies".equals(name)) {
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        in.nextName();
                        String key = in.nextString();
                        // An entry holding only a key stands for a dependency that write could not
                        // tag, such as null or a value of another class, and it is read back as
                        // null.
                        if (!in.hasNext()) {
                            deps.setDependency(key, null);
                            in.endObject();
                            continue;
                        }
                        in.nextName();
                        // An unknown tag throws IllegalArgumentException; the switch below covers
                        // all four tags of the private enum.
                        CustomAlgorithmDependencyType type = Enum.valueOf(CustomAlgorithmDependencyType.class, in.nextString());
                        in.nextName();
                        // Opens the value object; the field reader consumes its members, then the
                        // two endObject calls close the value and the entry in that order.
                        in.beginObject();
                        switch(type) {
                            case VariableReference:
                                deps.setDependency(key, readVarRef(in));
                                break;
                            case VariableInstanceReference:
                                deps.setDependency(key, readVarInstRef(in));
                                break;
                            case PropertyReference:
                                deps.setDependency(key, readPropRef(in));
                                break;
                            case PropertyInstanceReference:
                                deps.setDependency(key, readPropInstRef(in));
                                break;
                        }
                        in.endObject();
                        in.endObject();
                    }
                    in.endArray();
                }
                in.endObject();
                return deps;
            }

            @Override
            public void write(final JsonWriter out, final CustomAlgorithmDependencies value) throws IOException {
                out.beginObject();
                out.name("dependencies");
                out.beginArray();
                for (Map.Entry<String, Object> entry : value.dependencies.entrySet()) {
                    String key = entry.getKey();
                    Object dependency = entry.getValue();
                    out.beginObject();
                    out.name("key");
                    out.value(key);
                    if (dependency instanceof VariableReference) {
                        out.name("type");
                        out.value(CustomAlgorithmDependencyType.VariableReference.name());
                        out.name("value");
                        out.beginObject();
                        writeVarRef(out, (VariableReference) dependency);
                        out.endObject();
                    } else if (dependency instanceof VariableInstanceReference) {
                        out.name("type");
                        out.value(CustomAlgorithmDependencyType.VariableInstanceReference.name());
                        out.name("value");
                        out.beginObject();
                        writeVarInstRef(out, (VariableInstanceReference) dependency);
                        out.endObject();
                    } else if (dependency instanceof PropertyReference) {
                        out.name("type");
                        out.value(CustomAlgorithmDependencyType.PropertyReference.name());
                        out.name("value");
                        out.beginObject();
                        writePropRef(out, (PropertyReference) dependency);
                        out.endObject();
                    } else if (dependency instanceof PropertyInstanceReference) {
                        out.name("type");
                        out.value(CustomAlgorithmDependencyType.PropertyInstanceReference.name());
                        out.name("value");
                        out.beginObject();
                        writePropInstRef(out, (PropertyInstanceReference) dependency);
                        out.endObject();
                    }
                    out.endObject();
                }
                out.endArray();
                out.endObject();
            }
        });
        gson = builder.create();

        // The JavaFX converter delegates to toJson and parse, so it shares the adapter's format
        // and its exceptions.
        CONVERTER = new StringConverter<CustomAlgorithmDependencies>() {
            @Override
            public String toString(CustomAlgorithmDependencies object) {
                if (object != null) {
                    return object.toJson();
                }
                return null;
            }

            @Override
            public CustomAlgorithmDependencies fromString(String string) {
                // Null and empty text both mean no dependencies object, not an empty one.
                if ((string == null) || string.isEmpty()) {
                    return null;
                } else {
                    return CustomAlgorithmDependencies.parse(string);
                }
            }
        };
    }

    /**
     * Constant names are written verbatim as the type tag, so renaming one makes previously
     * written JSON unreadable.
     */
    private enum CustomAlgorithmDependencyType {
        VariableReference,VariableInstanceReference,PropertyReference,PropertyInstanceReference
    }

    public CustomAlgorithmDependencies() {
    }

    /**
     * Returns null both for a missing key and for a key stored with null; the caller must check
     * the runtime class of the result.
     */
    public Object getDependency(String key) {
        return dependencies.get(key);
    }

    /**
     * Replaces any earlier value under the key. Any Object is accepted, but only the four
     * reference classes keep their value through toJson and parse.
     */
    public void setDependency(String key, Object object) {
        dependencies.put(key, object);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Exceptions raised by the adapter while reading surface from here, possibly wrapped by Gson;
     * a successful parse returns a new instance with a fresh map.
     */
    public static CustomAlgorithmDependencies parse(String json) {
        return gson.fromJson(json, CustomAlgorithmDependencies.class);
    }
}
