/*
 * Dependency key that identifies a dependency on a custom algorithm by its AlgorithmDescriptor, so
 * equality and hashing follow the descriptor's equals and hashCode.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;

/**
* Контейнер для информации о зависимости от переписываемой формулы
*
*/
public final class CustomAlgorithmDependencyKey extends DependencyKey<AlgorithmDescriptor> {
    public CustomAlgorithmDependencyKey(AlgorithmDescriptor algorithmDescriptor) {
        super(DependencyKeyType.CustomAlgorithm, algorithmDescriptor);
    }
}
