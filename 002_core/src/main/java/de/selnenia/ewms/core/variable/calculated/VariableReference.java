/*
 * Immutable pairing of a variable name with a SearchPolicy, stored and serialized by
 * CustomAlgorithmDependencies.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.SearchPolicy;

public class VariableReference {
    private final String variableName;
    private final SearchPolicy searchPolicy;

    public VariableReference(String variableName, SearchPolicy searchPolicy) {
        this.variableName = variableName;
        this.searchPolicy = searchPolicy;
    }

    public String getVariableName() {
        return variableName;
    }

    public SearchPolicy getSearchPolicy() {
        return searchPolicy;
    }

    @Override
    public String toString() {
        // Variable V with a policy named X gives "$V->X"; a null policy throws
        // NullPointerException here.
        return String.format("$%s->%s", variableName, searchPolicy.name());
    }
}
