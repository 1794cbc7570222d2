/*
 * Dependency key tagged ObjectCharacteristic2D, identified by a structure object together with a
 * 2D characteristic key.
 */
package de.selnenia.ewms.core.variable.calculated.dependencies;

import de.selnenia.ewms.core.structure.StructureObject;

public final class ObjectCharacteristic2DDependencyKey extends DependencyKey<ObjectCharacteristic2DDependencyKeyId> {

    public ObjectCharacteristic2DDependencyKey(StructureObject object, String characteristic2DKey) {
        // Both arguments are wrapped into a single id value, which is passed to the superclass.
        super(DependencyKeyType.ObjectCharacteristic2D, new ObjectCharacteristic2DDependencyKeyId(object, characteristic2DKey));
    }

}
