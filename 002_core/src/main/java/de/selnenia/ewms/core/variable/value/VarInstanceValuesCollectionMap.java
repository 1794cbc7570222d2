/*
 * Maps variable instances to value collections. The LinkedHashMap keeps the instances in the order
 * they were first put.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class VarInstanceValuesCollectionMap {

    private Map<VariableInstance, IVarValuesCollection> instanceValues = new LinkedHashMap<>();

    public void put(VariableInstance instance, IVarValuesCollection values) {
        // A repeated instance replaces the earlier collection, and its original position in the
        // order stays.
        instanceValues.put(instance, values);
    }

    public IVarValuesCollection getValues(VariableInstance instance) {
        // Returns null when the instance has no entry.
        return instanceValues.get(instance);
    }

    public Map<VariableInstance, IVarValuesCollection> getBackingMap() {
        // Returns the live map itself, so changes through it affect this object.
        return instanceValues;
    }

}
