/*
 * Holds a value that a user entered by hand. It records when it was entered and by whom. Its
 * interval may have zero length, which marks a single point in time. The quality is fixed at 1 and
 * is never stored, so it does not survive copies or serialization. The copy methods keep the
 * recorded timestamp and the user id of the original.
 */
package de.selnenia.ewms.core.variable.value;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class SupplementValue implements IStoredVarValue {

    /**
     * 3 longs, 1 double, 1 byte and 1 int give 24+8+1+4 = 37 bytes, matching write and read.
     */
    public static final int BYTES = Long.BYTES * 3 + Double.BYTES + Byte.BYTES + Integer.BYTES;

    private long startTimestamp;
    private long endTimestamp;
    private double value;
    private Plausibility plausibility;
    private long recordedTimestamp;
    private int userId;

    public SupplementValue(long startTimestamp, long endTimestamp, double value, long recordedTimestamp, int userId) {
        this(startTimestamp, endTimestamp, value, Plausibility.Ok, recordedTimestamp, userId);
    }

    public SupplementValue(long startTimestamp, long endTimestamp, double value, Plausibility plausibility, long recordedTimestamp, int userId) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.value = value;
        this.plausibility = plausibility;
        this.recordedTimestamp = recordedTimestamp;
        this.userId = userId;
    }

    public IVarValueType getType() {
        return IVarValueType.SupplementValue;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public double getValue() {
        return value;
    }

    public double getQuality() {
        // A constant quality of 1 is reported whatever was passed to a constructor or a copy
        // method.
        return 1;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public Plausibility getPlausibility() {
        return plausibility;
    }

    @Override
    public void changePlausibility(Plausibility plausibility) {
        this.plausibility = plausibility;
    }

    @Override
    public ValueSource getValueSource() {
        return ValueSource.Supplement;
    }

    @Override
    public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset) {
        // Requires the exact class SupplementValue and compares plausibility, recording time, user
        // id and both timestamps shifted by offset, but not the value.
        if (SupplementValue.class != varValue.getClass())
            return false;
        SupplementValue sv = (SupplementValue) varValue;
        if (this.plausibility == sv.plausibility && this.recordedTimestamp == sv.recordedTimestamp && this.userId == sv.userId && this.startTimestamp + offset == sv.startTimestamp
            && this.endTimestamp + offset == sv.endTimestamp)
            return true;
        return false;
    }

    @Override
    public SupplementValue copy(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility) {
        // The quality argument is ignored because getQuality is always 1; the recording metadata
        // is kept from this instance.
        return new SupplementValue(startTimestamp, endTimestamp, value, plausibility, recordedTimestamp, userId);
    }

    @Override
    public SupplementValue copyWithTimeShift(double value, long timeShift) {
        // Unlike the measured and stored copies, a non-finite value here has no effect on quality.
        return new SupplementValue(this.startTimestamp + timeShift, this.endTimestamp + timeShift, value, this.plausibility, this.recordedTimestamp, this.userId);
    }

    @Override
    public IVarValue copyWithPlausibility(Plausibility plausibility) {
        return new SupplementValue(this.startTimestamp, this.endTimestamp, value, plausibility, this.recordedTimestamp, this.userId);
    }

    public long getRecordedTimestamp() {
        return recordedTimestamp;
    }

    public int getUserId() {
        return userId;
    }

    public boolean getIsParameterValue() {
        // An interval of zero length, for example 1000-1000, counts as a point value.
        if (startTimestamp == endTimestamp)
            return true;
        return false;
    }

    public String toString() {
        if (getIsParameterValue())
            return String.format("%s %f", LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimestamp), ZoneOffset.UTC), value);
        return String.format("%s-%s %f", LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimestamp), ZoneOffset.UTC),
            LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), ZoneOffset.UTC), value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IVarValue))
            return false;
        if (this.getType() != ((IVarValue) obj).getType())
            return false;
        SupplementValue other = (SupplementValue) obj;
        if (this.startTimestamp == other.startTimestamp && this.endTimestamp == other.endTimestamp && equalValue(other) && this.plausibility == other.plausibility
            && this.recordedTimestamp == other.recordedTimestamp && this.userId == other.userId)
            return true;
        return false;
    }

    @Override
    public void write(ByteBuffer buffer) {
        // In the layout, the plausibility byte comes between the value and the recording
        // timestamp; read has to follow exactly this order.
        buffer.putLong(startTimestamp);
        buffer.putLong(endTimestamp);
        buffer.putDouble(value);
        buffer.put((byte) plausibility.ordinal());
        buffer.putLong(recordedTimestamp);
        buffer.putInt(userId);
    }

    public static IVarValue read(ByteBuffer buffer) {
        // Builds the value with the plausibility read from the stream rather than with the Ok
        // default.
        return new SupplementValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(), Plausibility.values()[buffer.get()], buffer.getLong(), buffer.getInt());
    }

}
