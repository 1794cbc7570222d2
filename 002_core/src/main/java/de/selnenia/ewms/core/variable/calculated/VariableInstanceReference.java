/*
 * Immutable pairing of a variable name with one structure-object key, stored and serialized by
 * CustomAlgorithmDependencies.
 */
package de.selnenia.ewms.core.variable.calculated;

public class VariableInstanceReference {
    private final String variableName;
    private final String structureObjectKey;

    public VariableInstanceReference(String variableName, String structureObjectKey) {
        this.variableName = variableName;
        this.structureObjectKey = structureObjectKey;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getStructureObjectKey() {
        return structureObjectKey;
    }

    @Override
    public String toString() {
        // Variable V and key K give "$V->K"; a null part prints as "null".
        return String.format("$%s->%s", variableName, structureObjectKey);
    }
}
