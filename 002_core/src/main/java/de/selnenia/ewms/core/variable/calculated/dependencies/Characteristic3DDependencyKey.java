package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Контейнер для информации о зависимости от ХОП
*
*/
public final class Characteristic3DDependencyKey extends DependencyKey<String> {
    /**
     * The node name serves as the key id, so two keys with the same name are equal.
     */
    public Characteristic3DDependencyKey(String nodeName) {
        super(DependencyKeyType.Characteristic3D, nodeName);
    }
}
