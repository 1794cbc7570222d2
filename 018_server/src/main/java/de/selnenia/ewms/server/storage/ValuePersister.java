/*
 * Packs an ArchiveValue into 20 bytes. The start and end timestamps become int offsets from the
 * cluster id, the value stays a double, and the quality is narrowed to a float. serialize and
 * deserialize both go through getTimestamp, so the offset encoding is the same in both directions.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.server.db.randomaccess.IValuePersister;

import java.nio.ByteBuffer;

public class ValuePersister implements IValuePersister<ArchiveValue> {
    /**
     * int diff from start,
     * int diff from end,
     * double value,
     * float quality
     * @return number of bytes
     */
    @Override
    public int getElementSize() {
        return 4 + 4 + 8 + 4;
    }

    //-2147483648 zero for int start and end timestamps deltas

    @Override
    public void serialize(ByteBuffer buffer, long clusterId, ArchiveValue value) {
        // Subtracting Integer.MIN_VALUE lets the full int range cover offsets 0 to 2^32-1 ms after
        // clusterId. For example, an offset of 1000 becomes 2147484648, which the int cast wraps
        // to -2147482648.
        int partialStart = (int) (value.getStartTimestamp() - clusterId - Integer.MIN_VALUE);
        int partialEnd = (int) (value.getEndTimestamp() - clusterId - Integer.MIN_VALUE);
        // Round-tripping through getTimestamp catches offsets outside that window. A timestamp 1
        // ms before clusterId decodes as clusterId + 2^32 - 1, and anything beyond about 49.7 days
        // after clusterId wraps, so both are rejected.
        if ( getTimestamp(clusterId, partialStart) != value.getStartTimestamp() ||
                getTimestamp(clusterId, partialEnd) != value.getEndTimestamp()) {
            throw new IllegalStateException("Cluster size is to small!" );
        }

        buffer.putInt(partialStart);
        buffer.putInt(partialEnd);
        buffer.putDouble(value.getValue());
        // Narrowing quality to float loses precision silently; this is not checked the way the
        // timestamps are.
        buffer.putFloat((float) value.getQuality());
    }

    private static long getTimestamp(long clusterId, int timespan) {
        // Reverses the shift: -2147482648 plus 2^31 gives back an offset of 1000 from clusterId.
        return clusterId - Integer.MIN_VALUE + timespan;
    }

    @Override
    public ArchiveValue deserialize(ByteBuffer buffer, long clusterId) {
        long startTs = getTimestamp(clusterId, buffer.getInt());
        long endTs = getTimestamp(clusterId, buffer.getInt());
        return new ArchiveValue(
                startTs,
                endTs,
                buffer.getDouble(),
                buffer.getFloat());

    }

    @Override
    public ArchiveValue[] createArray(int size) {
        return new ArchiveValue[size];
    }


}
