/*
 * Pairs a structure object with a 2D characteristic key into one identifier whose equals and
 * hashCode both depend on the two parts.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.structure.StructureObject;

class ObjectCharacteristic2DDependencyKeyId {

    private final StructureObject object;

    private final String characteristic2DKey;

    public ObjectCharacteristic2DDependencyKeyId(StructureObject object, String characteristic2DKey) {
        super();
        this.object = object;
        this.characteristic2DKey = characteristic2DKey;
    }

    public StructureObject getObject() {
        return object;
    }

    public String getCharacteristic2DKey() {
        return characteristic2DKey;
    }

    @Override
    public int hashCode() {
        // Sums the class hash, the object hash and 17 times the key hash, wrapping on int
        // overflow; a null object or key throws NullPointerException.
        return ObjectCharacteristic2DDependencyKeyId.class.hashCode() + object.hashCode() + 17 * characteristic2DKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(obj instanceof ObjectCharacteristic2DDependencyKeyId)) return false;
        ObjectCharacteristic2DDependencyKeyId id = (ObjectCharacteristic2DDependencyKeyId) obj;

        if (!this.object.equals(id.object)) return false;
        if (!this.characteristic2DKey.equals(id.characteristic2DKey)) return false;

        return true;
    }
}
