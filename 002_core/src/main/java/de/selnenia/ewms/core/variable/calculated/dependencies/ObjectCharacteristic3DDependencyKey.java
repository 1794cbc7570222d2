/*
 * Dependency key of type ObjectCharacteristic3D, identified by a structure object plus a 3D
 * characteristic key.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.structure.StructureObject;

public final class ObjectCharacteristic3DDependencyKey extends DependencyKey<ObjectCharacteristic3DDependencyKeyId> {
    public ObjectCharacteristic3DDependencyKey(StructureObject object, String characteristic3DKey) {
        // The two arguments become one id value, which is handed to the superclass.
        super(DependencyKeyType.ObjectCharacteristic3D, new ObjectCharacteristic3DDependencyKeyId(object, characteristic3DKey));
    }
}
