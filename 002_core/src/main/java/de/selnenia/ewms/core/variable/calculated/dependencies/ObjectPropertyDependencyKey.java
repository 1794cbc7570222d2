/*
 * Dependency key of type ObjectProperty that uses the structure object itself as its id.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.structure.StructureObject;

public final class ObjectPropertyDependencyKey extends DependencyKey<StructureObject> {

    public ObjectPropertyDependencyKey(StructureObject id) {
        super(DependencyKeyType.ObjectProperty, id);
    }

}
