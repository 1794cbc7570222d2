/*
 * Dependency key of type PropertyReference whose id is a node name string.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

public class PropertyReferenceDependencyKey extends DependencyKey<String> {

    public PropertyReferenceDependencyKey(String nodeName) {
        super(DependencyKeyType.PropertyReference, nodeName);
    }

}
