package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Контейнер для информации о зависимости от объекта
*
*/
public final class ExplicitDependencyKey extends DependencyKey<String> {
    /**
     * The key string is both the id and the name returned by getName.
     */
    public ExplicitDependencyKey(String key) {
        super(DependencyKeyType.ExplicitDependency, key);
    }
}
