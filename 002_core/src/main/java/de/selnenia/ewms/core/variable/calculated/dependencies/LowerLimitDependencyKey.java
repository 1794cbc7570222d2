package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Контейнер для информации о зависимости "нижний предел"
*
*/
public final class LowerLimitDependencyKey extends DependencyKey<Void> {
    /**
     * Carries no id; all lower limit keys are equal to each other.
     */
    public LowerLimitDependencyKey() {
        super(DependencyKeyType.LowerLimit, null);
    }
}
