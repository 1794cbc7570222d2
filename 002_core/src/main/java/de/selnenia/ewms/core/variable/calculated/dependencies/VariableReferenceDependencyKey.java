/*
 * Dependency key of type VariableReference whose id is the given node name string.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

public final class VariableReferenceDependencyKey extends DependencyKey<String> {

    public VariableReferenceDependencyKey(String nodeName) {
        super(DependencyKeyType.VariableReference, nodeName);
    }

}
