/*
 * Dependency key of type UpperLimit with no id; it passes null as the id.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

public final class UpperLimitDependencyKey extends DependencyKey<Void> {
    public UpperLimitDependencyKey() {
        super(DependencyKeyType.UpperLimit, null);
    }
}
