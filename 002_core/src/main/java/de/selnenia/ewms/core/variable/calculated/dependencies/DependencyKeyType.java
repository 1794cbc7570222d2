/*
 * Tags the kind of a DependencyKey; DependencyKey.getName and equals both look at this tag.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Тип зависимости
*/
public enum DependencyKeyType {
    LowerLimit,
    UpperLimit,
    Link,
    ExplicitDependency,
    VariableReference,
    Characteristic2D,
    Characteristic3D,
    CustomAlgorithm,
    ObjectProperty,
    ObjectCharacteristic2D,
    ObjectCharacteristic3D,
    PropertyReference
}
