package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Контейнер для информации о зависимости "ссылка"
*
*/
public final class LinkDependencyKey extends DependencyKey<Void> {
    /**
     * Carries no id; all link keys are equal to each other.
     */
    public LinkDependencyKey() {
        super(DependencyKeyType.Link, null);
    }
}
