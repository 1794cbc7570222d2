/*
 * Adds a start timestamp to VarValue, so the value covers the interval from start to end. The
 * start is written before the fields that the superclass writes. The copy methods keep the value
 * source of this instance and take the remaining fields from their arguments.
 */
package de.selnenia.ewms.core.variable.value;

import java.nio.ByteBuffer;

public class StoredVarValue extends VarValue implements IStoredVarValue {

    /**
     * read takes 8+8+8+8+1+1 = 34 bytes: the start, end, value and quality, then a plausibility
     * byte and a source byte.
     */
    public static final int BYTES = 34;

    private long startTimestamp;

    public StoredVarValue(long startTimestamp, long endTimestamp, double value, double quality, ValueSource valueSource) {
        this(startTimestamp, endTimestamp, value, quality, Plausibility.Ok, valueSource);
    }

    public StoredVarValue(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility, ValueSource valueSource) {
        super(endTimestamp, value, quality, plausibility, valueSource);
        this.startTimestamp = startTimestamp;
    }

    @Override
    public IVarValueType getType() {
        return IVarValueType.StoredVarValue;
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public static IStoredVarValue nan(long startTimestamp, long endTimestamp) {
        // Placeholder for an interval without data: the value is NaN, the quality is -1, the
        // plausibility is Missing and the source is NaN.
        return new StoredVarValue(startTimestamp, endTimestamp, Double.NaN, -1, Plausibility.Missing, ValueSource.NaN);
    }

    @Override
    public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset) {
        // Requires the exact class StoredVarValue and compares quality, plausibility, source and
        // both timestamps shifted by offset, but not the value.
        if (StoredVarValue.class != varValue.getClass())
            return false;
        StoredVarValue av = (StoredVarValue) varValue;
        if (this.getQuality() == av.getQuality() && this.getPlausibility() == av.getPlausibility() && this.getValueSource() == av.getValueSource()
            && this.getStartTimestamp() + offset == av.getStartTimestamp() && this.getEndTimestamp() + offset == av.getEndTimestamp())
            return true;
        return false;
    }

    @Override
    public IStoredVarValue copy(long newStartTimestamp, long newEndTimestamp, double newValue, double quality,
            Plausibility plausibility) {
        // The passed quality and plausibility are used, and the source is kept from
        // this value.
        return new StoredVarValue(newStartTimestamp, newEndTimestamp, newValue, quality, plausibility, this.getValueSource());
    }

    @Override
    public IVarValue copy(long endTimestamp) {
        // Changes only the end timestamp; the start, value, quality and plausibility stay as they
        // are.
        return this.copy(this.getStartTimestamp(), endTimestamp, this.getValue(), this.getQuality(), this.getPlausibility());
    }

    @Override
    public IVarValue copyWithTimeShift(long timeShift) {
        // Keeps the current value, so a non-finite value ends up with quality 0 in the shifted
        // copy.
        return this.copyWithTimeShift(this.getValue(), timeShift);
    }

    @Override
    public StoredVarValue copyWithTimeShift(double value, long timeShift) {
        // Plausibility is carried over; quality becomes 0 for non-finite values.
        return new StoredVarValue(this.getStartTimestamp() + timeShift, this.getEndTimestamp() + timeShift, value, Double.isFinite(value) ? this.getQuality() : 0,
            this.getPlausibility(), this.getValueSource());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IVarValue))
            return false;
        if (this.getType() != ((IVarValue) obj).getType())
            return false;
        StoredVarValue other = (StoredVarValue) obj;
        // Beyond the fields that metadataEqualWithTimeOffet compares, this also compares the value
        // through equalValue and requires zero offset.
        if (this.startTimestamp == other.startTimestamp && this.getEndTimestamp() == other.getEndTimestamp() && this.equalValue(other) && this.getQuality() == other.getQuality()
            && this.getPlausibility() == other.getPlausibility() && this.getValueSource() == other.getValueSource())
            return true;
        return false;
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The start goes first so that read can take it as the first long, before the fields
        // written by the superclass.
        buffer.putLong(startTimestamp);
        super.write(buffer);
    }

    public static StoredVarValue read(ByteBuffer buffer) {
        // The bytes for plausibility and source are ordinals; changing the order of either enum
        // breaks previously written data.
        return new StoredVarValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(), buffer.getDouble(), Plausibility.values()[(int) buffer.get()],
            ValueSource.values()[(int) buffer.get()]);
    }

}
