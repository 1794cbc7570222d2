/*
 * Defines time-stamped values with an end timestamp, value, quality, plausibility, source and type
 * tag, plus copying, comparison and binary serialization. The static write puts the type's ordinal
 * byte before the value's own bytes. The static read uses that byte to dispatch to the matching
 * class's read, so the enum order is part of the stored format.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;

import java.nio.ByteBuffer;

public interface IVarValue {

    public long getEndTimestamp();
    public double getValue();
    public double getQuality();
    public Plausibility getPlausibility();
    public ValueSource getValueSource();

    public IVarValueType getType();

    public IVarValue copy();
    public IVarValue copy(long newEndTimestamp);
    public IVarValue copy(double newValue);
    public IVarValue copyWithTimeShift(long timeShift);
    public IVarValue copyWithTimeShift(double value, long timeShift);
    public IVarValue copyWithPlausibility(Plausibility plausibility);

    public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset);

    public default boolean isValid() {
        if (!Double.isFinite(getValue()))
            return false;
        // Written as a negated comparison, so a NaN quality fails as well as zero or negative
        // ones.
        if (!(getQuality() > 0))
            return false;
        if (!(getPlausibility() == Plausibility.Ok))
            return false;
        return true;
    }

    public void changePlausibility(Plausibility plausibility);

    /**
     * @param delta aber nicht nan, nan wird so behandelt dass es nur dem nan entspricht
     */
    public default boolean equalValue(IVarValue val, double delta) {
        // Two invalid values count as equal whatever their contents, and a valid value never
        // equals an invalid one. Two valid values also need identical quality and a difference
        // within delta. Example: 10.0 and 10.4 with delta 0.5 are equal.
        if(val==null) return false;
        final boolean isValid = this.isValid();
        final boolean valIsValid = val.isValid();

        if(!isValid && !valIsValid) return true;

        if(isValid && valIsValid) {
            if(this.getQuality()!=val.getQuality()) return false;

            double diff = Math.abs(getValue() - val.getValue());
            if(diff<=delta) return true;
            return false;
        }
        return false;
    }

    public default boolean equalValue(IVarValue varValue) {
        // NaN matches NaN here, although == alone would not match it; quality and plausibility are
        // ignored.
        if ((Double.isNaN(this.getValue()) && Double.isNaN(varValue.getValue())) || this.getValue() == varValue.getValue())
            return true;
        return false;
    }

    public default boolean equalWithTimeOffset(IVarValue varValue, long offset) {
        boolean metaEqual = metadataEqualWithTimeOffet(varValue, offset);
        if(metaEqual && this.equalValue(varValue))
            return true;
        else
            return false;
    }

    default boolean equalWithTimeOffset(IVarValue varValue, Raster raster, int intervals) {
        // The offset is raster.toMilli() times intervals, so 3 intervals of a 900000 raster shift
        // by 2700000.
        boolean metaEqual = metadataEqualWithTimeOffet(varValue, raster.toMilli()*intervals);
        if(metaEqual && this.equalValue(varValue))
            return true;
        else
            return false;
    }

    void write(ByteBuffer buffer);

    static void write(ByteBuffer buffer, IVarValue val) {
        // The type ordinal comes first, so the static read can pick the concrete class.
        buffer.put((byte)val.getType().ordinal());
        val.write(buffer);
    }

    static IVarValue read(ByteBuffer buffer) {
        // The byte indexes values() directly, so a byte outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        IVarValueType type = IVarValueType.values()[buffer.get()];
        switch (type) {
            case VarValue:
                return VarValue.read(buffer);
            case StoredVarValue:
                return StoredVarValue.read(buffer);
            case ArchiveValue:
                return ArchiveValue.read(buffer);
            case MeasuredValue:
                return MeasuredValue.read(buffer);
            case SupplementValue:
                return SupplementValue.read(buffer);
            default:
                throw new IllegalArgumentException("Unsupported IVarValueType");
        }
    }

    public enum IVarValueType {
        VarValue,
        StoredVarValue,
        ArchiveValue,
        MeasuredValue,
        SupplementValue;

        // serialized size in bytes of each value type
        public int getBytes() {
            // ArchiveValue's 33 equals ArchiveValue.BYTES, the payload written by its own write
            // without the type prefix byte.
            switch (this) {
                case VarValue: return 26;
                case StoredVarValue: return 34;
                case ArchiveValue: return 33;
                case MeasuredValue: return 33;
                case SupplementValue: return 37;
            }
            return -1;
        }
    }
}
