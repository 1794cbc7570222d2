/*
 * Turns a variable instance plus an optional selector into a byte key made of the variable id, the
 * structure-object id and the selector when present, and parses such keys back. The cluster width
 * depends on the supplement strategy: rasterized instances are capped at 367 days, and all others
 * get Long.MAX_VALUE.
 */
package de.selnenia.ewms.server.supplement;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.server.db.randomaccess.IEntityDescriptor;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Map;

class SupplementStorageEntityDescriptior implements IEntityDescriptor<VariableInstance, Integer> {
    /**
     * 86400 s × 367 × 1000 = 31,708,800,000 ms; the long literals keep the product from
     * overflowing int.
     */
    public static final long RASTERIZED_CLUSTER_MAX_WIDTH_V1 = 60l * 60l * 24l * 367l * 1000l; //367 days


    @Override
    public byte[] getId(VariableInstance entity, Integer selector) {
        // A selector of 5 gives a 12-byte key, and a null selector gives an 8-byte key.
        int idSize = (int)(4l + 4l + (selector != null ? 4l : 0l));
        ByteBuffer buffer = ByteBuffer.allocate(idSize);
        buffer.putInt(entity.getVariable().getId());
        buffer.putInt(entity.getStructureObject().getId());
        if (selector != null) buffer.putInt(selector);
        return buffer.array();
    }

    @Override
    public Map.Entry<VariableInstance, Integer> getEntity(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        VariableInstance instance = new VariableInstance();
        instance.setVariable(new Variable(buffer.getInt()));
        instance.setStructureObject(new StructureObject(buffer.getInt()));
        Integer selector = null;
        // After the two ids are read the position is 8, so the selector is read only from a key of
        // exactly 12 bytes; 8-byte keys and keys of any other length give a null selector.
        if (buffer.position() == data.length - 4) {
            selector = buffer.getInt();
        }
        return new AbstractMap.SimpleEntry<>(instance, selector);
    }

    @Override
    public long getClusterWidth(VariableInstance entity, Integer selector) {
        // Rasterized instances get the 367-day cap; any other strategy, including null, gets
        // Long.MAX_VALUE as the width.
        return (entity.getSupplementValueStrategy() == SupplementValueStrategy.Rasterized)?
                RASTERIZED_CLUSTER_MAX_WIDTH_V1:
                Long.MAX_VALUE;
    }
}
