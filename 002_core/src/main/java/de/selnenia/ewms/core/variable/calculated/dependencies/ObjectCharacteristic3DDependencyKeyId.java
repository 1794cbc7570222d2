/*
 * Identifier combining a structure object and a 3D characteristic key; two instances are equal
 * when both parts are equal, and the hash is built from both.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.structure.StructureObject;

class ObjectCharacteristic3DDependencyKeyId {

    private final StructureObject object;

    private final String characteristic3DKey;

    public ObjectCharacteristic3DDependencyKeyId(StructureObject object, String characteristic3DKey) {
        super();
        this.object = object;
        this.characteristic3DKey = characteristic3DKey;
    }

    public StructureObject getObject() {
        return object;
    }

    public String getCharacteristic3DKey() {
        return characteristic3DKey;
    }

    @Override
    public int hashCode() {
        // Adds the class hash, the object hash and the key hash times 17; overflow wraps, and null
        // parts throw NullPointerException.
        return ObjectCharacteristic3DDependencyKeyId.class.hashCode() + object.hashCode() + 17 * characteristic3DKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectCharacteristic3DDependencyKeyId)) return false;
        ObjectCharacteristic3DDependencyKeyId id = (ObjectCharacteristic3DDependencyKeyId) obj;

        // The object is compared before the key; a null field in this instance throws instead of
        // returning false.
        if (!this.object.equals(id.object)) return false;
        if (!this.characteristic3DKey.equals(id.characteristic3DKey)) return false;

        return true;
    }
}
