/*
 * Converts a VariableInstanceDependency to a JSON object of instance_id, key and dependency, and
 * back. The key goes through the shared JsonUtils.GSON instance, and its type then selects the
 * class used for the dependency value. That class is a VariableInstance, a PropertyValue or a
 * Characteristic2DInstance, or the value is a JSON null for a custom algorithm. Both methods
 * repeat the same switch, so a key type handled in one must be handled the same way in the other.
 */
package de.selnenia.ewms.core.json.typeadapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.json.JsonUtils;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.DependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceDependency;

import java.io.IOException;

public class VariableInstanceDependencyTypeAdapter extends NotNullValueTypeAdapter<VariableInstanceDependency> {
    @SuppressWarnings("incomplete-switch")
    @Override
    public void writeNotEmpty(JsonWriter out, VariableInstanceDependency value) throws IOException {
        out.beginObject();

        writeValue(out, "instance_id", value.getVariableInstance().getId());

        DependencyKey<?> key = value.getKey();
        out.name("key");
        // The key is serialised as the declared DependencyKey type, matching the
        // DependencyKey.class used by fromJson on the reading side.
        JsonUtils.GSON.toJson(key, DependencyKey.class, out);

        out.name("dependency");
        // Variable reference, link, upper limit, lower limit and explicit dependency targets are
        // all serialised as a VariableInstance, so they share one branch.
        switch (key.getType()) {
            case VariableReference:
            case Link:
            case UpperLimit:
            case LowerLimit:
            case ExplicitDependency:
                JsonUtils.GSON.toJson(value.getDependency(), VariableInstance.class, out);
                break;
            case ObjectProperty:
            case PropertyReference:
                JsonUtils.GSON.toJson(value.getDependency(), PropertyValue.class, out);
                break;
            case Characteristic2D:
                JsonUtils.GSON.toJson(value.getDependency(), Characteristic2DInstance.class, out);
                break;
            // A custom algorithm has no target object, so a null is written to keep the dependency
            // name paired with a value.
            case CustomAlgorithm:
                out.nullValue();
                break;
        }

        out.endObject();
    }

    @SuppressWarnings({ "rawtypes", "incomplete-switch" })
    @Override
    public VariableInstanceDependency readNotEmpty(JsonReader in) throws IOException {
        in.beginObject();

        VariableInstanceDependency dependency = new VariableInstanceDependency();
        dependency.setVariableInstance(new VariableInstance(readInt("instance_id", in)));

        // read key
        readName("key", in);
        // The key has to be read before the dependency, because its type decides which class the
        // next value is parsed as.
        DependencyKey key = JsonUtils.GSON.fromJson(in, DependencyKey.class);
        dependency.setKey(key);

        // read target
        readName("dependency", in);
        switch (key.getType()) {
            case VariableReference:
            case Link:
            case UpperLimit:
            case LowerLimit:
            case ExplicitDependency:
                dependency.setDependency(JsonUtils.GSON.fromJson(in, VariableInstance.class));
                break;
            case ObjectProperty:
            case PropertyReference:
                dependency.setDependency(JsonUtils.GSON.fromJson(in, PropertyValue.class));
                break;
            case Characteristic2D:
                dependency.setDependency(JsonUtils.GSON.fromJson(in, Characteristic2DInstance.class));
                break;
            case CustomAlgorithm:
                // nextNull consumes the null written for a custom algorithm and throws if any
                // other value is present.
                in.nextNull();
                break;
        }
        
        // finish object
        in.endObject();
        
        return dependency;
    }
}
