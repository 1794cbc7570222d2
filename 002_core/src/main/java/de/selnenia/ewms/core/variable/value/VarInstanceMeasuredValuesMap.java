/*
 * Maps variable instances to arrays of measured values. The LinkedHashMap keeps the order in which
 * instances were first put.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.variable.VariableInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class VarInstanceMeasuredValuesMap {

    private Map<VariableInstance, MeasuredValue[]> instanceValues = new LinkedHashMap<>();

    public void put(VariableInstance instance, MeasuredValue[] values) {
        // Putting an instance again replaces its array but leaves its position in the iteration
        // order unchanged.
        instanceValues.put(instance, values);
    }

    public MeasuredValue[] getValues(VariableInstance instance) {
        // Returns null for an instance that was never put.
        return instanceValues.get(instance);
    }

    public Map<VariableInstance, MeasuredValue[]> getBackingMap() {
        // Returns the live map, so changes through it are seen by put and getValues.
        return instanceValues;
    }
}
