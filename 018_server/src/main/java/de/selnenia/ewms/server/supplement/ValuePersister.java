/*
 * Writes a SupplementValue as 36 fixed bytes: start and end timestamps, value, recorded timestamp
 * and user id. The timestamps are absolute, so clusterId is ignored. deserialize reads the fields
 * back in the same order.
 */
package de.selnenia.ewms.server.supplement;

import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.server.db.randomaccess.IValuePersister;

import java.nio.ByteBuffer;

class ValuePersister implements IValuePersister<SupplementValue> {

    /**
     * long sTS,
     * long eTS,
     * double value,
     * long updatedAt,
     * int userId
     * @return number of bytes
     */
    @Override
    public int getElementSize() {
        return 8 + 8 + 8 + 8 + 4;
    }
    @Override
    public void serialize(ByteBuffer buffer, long clusterId, SupplementValue value) {
        // A null value is rejected before anything is written, so no partial record reaches the
        // buffer.
        if (value == null) throw new IllegalArgumentException();

        buffer.putLong(value.getStartTimestamp());
        buffer.putLong(value.getEndTimestamp());
        buffer.putDouble(value.getValue());
        buffer.putLong(value.getRecordedTimestamp());
        buffer.putInt(value.getUserId());
    }

    @Override
    public SupplementValue deserialize(ByteBuffer buffer, long clusterId) {
        // Arguments are evaluated left to right, which keeps these reads in the order serialize
        // wrote them; the fourth long is the recorded timestamp.
        return  new SupplementValue(
                buffer.getLong(),
                buffer.getLong(),
                buffer.getDouble(),
                buffer.getLong(),
                buffer.getInt());
    }

    @Override
    public SupplementValue[] createArray(int size) {
        return new SupplementValue[size];
    }
}
