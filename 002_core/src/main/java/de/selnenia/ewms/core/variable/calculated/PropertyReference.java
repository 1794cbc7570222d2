/*
 * Immutable pairing of a Property with a SearchPolicy instead of a fixed structure-object key;
 * CustomAlgorithmDependencies serializes it.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.SearchPolicy;

public class PropertyReference {
    private final Property property;
    private final SearchPolicy searchPolicy;

    public PropertyReference(Property property, SearchPolicy searchPolicy) {
        this.property = property;
        this.searchPolicy = searchPolicy;
    }

    public Property getProperty() {
        return property;
    }

    public SearchPolicy getSearchPolicy() {
        return searchPolicy;
    }

    @Override
    public String toString() {
        // Needs property, group and policy non-null; group G, property P and a policy named X give
        // "$G.P->X".
        return String.format("$%s.%s->%s", property.getGroup().getKey(), property.getKey(), searchPolicy.name());
    }
}
