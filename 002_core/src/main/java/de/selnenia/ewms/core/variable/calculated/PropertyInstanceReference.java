/*
 * Immutable pairing of a Property with one structure-object key; CustomAlgorithmDependencies
 * stores it and serializes both parts.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.Property;

public class PropertyInstanceReference {
    private final Property property;
    private final String structureObjectKey;

    public PropertyInstanceReference(Property property, String structureObjectKey) {
        this.property = property;
        this.structureObjectKey = structureObjectKey;
    }

    public Property getProperty() {
        return property;
    }

    public String getStructureObjectKey() {
        return structureObjectKey;
    }

    @Override
    public String toString() {
        // Needs property and its group non-null; group G, property P and key K give "$G.P->K".
        return String.format("$%s.%s->%s", property.getGroup().getKey(), property.getKey(), structureObjectKey);
    }
}
