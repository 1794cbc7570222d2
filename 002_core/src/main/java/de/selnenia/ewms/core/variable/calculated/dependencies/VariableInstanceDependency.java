/*
 * Mutable holder linking a variable instance to a dependency key and the object it depends on. The
 * no-argument constructor leaves all three fields null until the setters fill them.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.variable.VariableInstance;

public class VariableInstanceDependency {

    private VariableInstance instance;

    /**
     * The wildcard type lets this field hold any DependencyKey subclass, whatever its id type.
     */
    private DependencyKey<?> key;

    /**
     * Typed as Object, so the kind of dependency stored here is not checked.
     */
    private Object dependency;

    public VariableInstanceDependency() {
    }

    public VariableInstanceDependency(VariableInstance instance, DependencyKey<?> key, Object dependency) {
        this.instance = instance;
        this.key = key;
        this.dependency = dependency;
    }

    public VariableInstance getVariableInstance() {
        return instance;
    }

    public void setVariableInstance(VariableInstance instance) {
        this.instance = instance;
    }

    public DependencyKey<?> getKey() {
        return key;
    }

    public void setKey(DependencyKey<?> key) {
        this.key = key;
    }

    public Object getDependency() {
        return dependency;
    }

    public void setDependency(Object dependency) {
        this.dependency = dependency;
    }
}
