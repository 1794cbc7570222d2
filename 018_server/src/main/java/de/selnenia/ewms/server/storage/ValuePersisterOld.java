/*
 * Stores an ArchiveValue as four 8-byte fields, 32 bytes, with absolute timestamps and quality
 * kept as a double. clusterId is ignored in both directions, so no cluster window limits the
 * timestamps. This layout differs from ValuePersister's 20-byte records.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.server.db.randomaccess.IValuePersister;

import java.nio.ByteBuffer;

public class ValuePersisterOld implements IValuePersister<ArchiveValue> {
    /**
     * long start,
     * long end,
     * double value,
     * double quality
     * @return number of bytes
     */
    @Override
    public int getElementSize() {
        return 8 + 8 + 8 + 8;
    }

    @Override
    public void serialize(ByteBuffer buffer, long clusterId, ArchiveValue value) {
        buffer.putLong(value.getStartTimestamp());
        buffer.putLong(value.getEndTimestamp());
        buffer.putDouble(value.getValue());
        buffer.putDouble(value.getQuality());
    }

    @Override
    public ArchiveValue deserialize(ByteBuffer buffer, long clusterId) {
        // Java evaluates arguments left to right, so the four reads happen in the same order as
        // the writes in serialize.
        return new ArchiveValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(), buffer.getDouble());
    }

    @Override
    public ArchiveValue[] createArray(int size) {
        return new ArchiveValue[size];
    }
}
