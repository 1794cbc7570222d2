/*
 * Holds one measured value over a time interval, with a value, a quality and a plausibility flag.
 * It serializes to a fixed layout in a ByteBuffer. The copy methods build new instances and never
 * change this one. They differ in which fields they carry over.
 */
package de.selnenia.ewms.core.variable.value;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class MeasuredValue implements IStoredVarValue {

    /**
     * 2 longs, 2 doubles and 1 byte give 8+8+8+8+1 = 33 bytes, matching what write puts and read
     * takes.
     */
    public static final int BYTES = Long.BYTES * 2 + Double.BYTES * 2 + Byte.BYTES;

    private long startTimestamp;
    private long endTimestamp;
    private double value;
    private double quality;
    /**
     * New instances start as Ok; only changePlausibility and the copy helpers that call it set
     * another flag.
     */
    private Plausibility plausibility = Plausibility.Ok;

    public MeasuredValue(long startTimestamp, long endTimestamp, double value, double quality) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.value = value;
        this.quality = quality;
    }

    public IVarValueType getType() {
        return IVarValueType.MeasuredValue;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public double getValue() {
        return value;
    }

    public double getQuality() {
        return quality;
    }

    public Plausibility getPlausibility() {
        return plausibility;
    }

    @Override
    public ValueSource getValueSource() {
        return ValueSource.Measured;
    }

    public MeasuredValue copy(double value) {
        // Plausibility is not carried over, so the copy is Ok again; a NaN or infinite value gets
        // quality 0.
        return new MeasuredValue(startTimestamp, endTimestamp, value, Double.isFinite(value) ? quality : 0);
    }

    public MeasuredValue copyWithTimeShift(double value, long timeShift) {
        // Carries the plausibility over and moves both timestamps; with timeShift 60, the interval
        // 0-10 becomes 60-70.
        MeasuredValue copy = new MeasuredValue(startTimestamp + timeShift, endTimestamp + timeShift, value, Double.isFinite(value) ? quality : 0);
        copy.changePlausibility(this.plausibility);
        return copy;
    }

    @Override
    public IVarValue copyWithPlausibility(Plausibility plausibility) {
        // Keeps value and timestamps but sets the given plausibility; a non-finite value again
        // gets quality 0.
        MeasuredValue copy = new MeasuredValue(startTimestamp, endTimestamp, value, Double.isFinite(value) ? quality : 0);
        copy.changePlausibility(plausibility);
        return copy;
    }

    @Override
    public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset) {
        if (MeasuredValue.class != varValue.getClass())
            return false;
        MeasuredValue mv = (MeasuredValue) varValue;
        if (quality == mv.getQuality() && startTimestamp + offset == mv.startTimestamp && endTimestamp + offset == mv.endTimestamp)
            return true;
        return false;
    }

    @Override
    public void changePlausibility(Plausibility plausibility) {
        this.plausibility = plausibility;
    }

    @Override
    public IStoredVarValue copy(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility) {
        // The passed quality and plausibility are kept.
        MeasuredValue copy = new MeasuredValue(startTimestamp, endTimestamp, value, quality);
        copy.changePlausibility(plausibility);
        return copy;
    }

    public String toString() {
        // Formats both timestamps as epoch milliseconds in the JVM's default time zone, so the
        // output differs between machines.
        return String.format("%s-%s %f", LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimestamp), ZoneId.systemDefault()),
            LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), ZoneId.systemDefault()), value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IVarValue))
            return false;
        // Matching types are required before the cast to MeasuredValue; the value itself is
        // compared through equalValue.
        if (this.getType() != ((IVarValue) obj).getType())
            return false;
        MeasuredValue other = (MeasuredValue) obj;
        if (this.startTimestamp == other.startTimestamp && this.endTimestamp == other.endTimestamp && equalValue(other) && this.quality == other.quality && this.plausibility == other.plausibility)
            return true;
        return false;
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The field order written here must stay the same as the order in which read takes the
        // fields.
        buffer.putLong(startTimestamp);
        buffer.putLong(endTimestamp);
        buffer.putDouble(value);
        buffer.putDouble(quality);
        // The plausibility is stored as its enum ordinal, so reordering the Plausibility constants
        // changes the meaning of stored bytes.
        buffer.put((byte) plausibility.ordinal());
    }

    public static MeasuredValue read(ByteBuffer buffer) {
        MeasuredValue mv = new MeasuredValue(buffer.getLong(), buffer.getLong(), buffer.getDouble(), buffer.getDouble());
        // Decodes the ordinal byte written by write; a byte outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        mv.changePlausibility(Plausibility.values()[buffer.get()]);
        return mv;
    }

}
