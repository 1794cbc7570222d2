/*
 * Value object identifying one dependency by a type tag and an optional id. It works as a map or
 * set key because equals and hashCode depend on those two fields alone. The package-private
 * constructor means keys come from the subclasses in this package, which fix the type.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

/**
* Контейнер для информации о зависимости от объекта.
*/
public class DependencyKey<T> {
    private final DependencyKeyType type;
    private final T id;

    /*package*/ DependencyKey(DependencyKeyType type, T id) {
        this.type = type;
        this.id = id;
    }

    public DependencyKeyType getType() {
        return type;
    }

    /**
     * Returns the id as Object despite the type parameter, so callers must cast.
     */
    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return id != null
            ? String.format("[%s: %s]", type.name(), id)
            : String.format("[%s]", type.name());
    }

    /**
     * Limits and Link return the type name, e.g. "LowerLimit"; ExplicitDependency casts id to
     * String; VariableReference, Characteristic2D and ObjectProperty use id.toString(); the
     * remaining types give "".
     */
    public String getName() {
        switch (type) {
            case LowerLimit:
            case UpperLimit:
            case Link:
                return type.name();
            case ExplicitDependency:
                return (String)id;
            case VariableReference:
            case Characteristic2D:
                return id.toString();
            case ObjectProperty:
                return id.toString();
            case Characteristic3D:
            case CustomAlgorithm:
            case ObjectCharacteristic2D:
            case ObjectCharacteristic3D:
            case PropertyReference:
            default:
                return "";
        }
    }

    @Override
    public int hashCode() {
        // A null id contributes 0, matching equals, which treats two null ids as equal.
        return type.hashCode() * 13 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof DependencyKey<?>) {
            DependencyKey<?> pair = (DependencyKey<?>)o;

            if (type != pair.type) {
                return false;
            }

            if (id != null ? !id.equals(pair.id) : pair.id != null) {
                return false;
            }

            return true;
        }

        return false;
    }
}
