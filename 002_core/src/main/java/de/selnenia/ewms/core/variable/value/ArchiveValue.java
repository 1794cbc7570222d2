/*
 * Holds one archived interval reading: start and end epoch-millisecond timestamps, a double value,
 * a quality and a plausibility flag. Plausibility is the only field that can change after
 * construction. The copy methods build new instances with shifted times or replaced values, and
 * some set quality to 0 when the new value is NaN or infinite. write and read use a fixed layout
 * in the same field order, so changing one means changing the other and BYTES.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ui.formats.TimeFormatType;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class ArchiveValue implements IStoredVarValue {
    /**
     * Two long timestamps, value and quality as doubles, and one byte for the plausibility ordinal
     * give 8*2+8+8+1 = 33, the same as the ArchiveValue entry in IVarValueType.getBytes.
     */
    public static final int BYTES = 8*2+8+8+1;

    private long startTimestamp;
    private long endTimestamp;
    private double value;
    private double quality;
    private Plausibility plausibility;

    public ArchiveValue(long startTimestamp, long endTimestamp, double value, double quality) {
        this(startTimestamp, endTimestamp, value, quality, Plausibility.Ok);
    }

    public ArchiveValue(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.value = value;
        this.quality = quality;
        this.plausibility = plausibility;
    }

    public IVarValueType getType() {
        return IVarValueType.ArchiveValue;
    }

    @Override
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public double getQuality() {
        return quality;
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    public Plausibility getPlausibility() {
        return plausibility;
    }

    public void changePlausibility(Plausibility plausibility) {
        this.plausibility = plausibility;
    }

    public ValueSource getValueSource() {
        return ValueSource.Archive;
    }


    @Override
    public boolean metadataEqualWithTimeOffet(IVarValue varValue, long offset) {
        // Requires the exact class, so a subclass instance never matches, and the value itself is
        // not compared. Example: if this spans 1000–2000 and offset is 500, av must span
        // 1500–2500.
        if(ArchiveValue.class!=varValue.getClass()) return false;
        ArchiveValue av = (ArchiveValue)varValue;

        if(this.quality!=av.getQuality()) return false;
        if(this.plausibility!=av.plausibility) return false;
        if(this.startTimestamp + offset != av.startTimestamp) return false;
        if(this.endTimestamp + offset != av.endTimestamp) return false;

        return true;
    }

    @Override
    public IStoredVarValue copy(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility) {
        return new ArchiveValue(startTimestamp, endTimestamp, value, quality, plausibility);
    }

    public ArchiveValue copyWithTimeShift(double value, long timeShift) {
        // A non-finite new value gets quality 0, so the copy is never isValid, whatever its
        // plausibility.
        return new ArchiveValue(startTimestamp+timeShift, endTimestamp+timeShift, value, Double.isFinite(value) ? quality : 0, plausibility);
    }

    public IVarValue copyWithPlausibility(Plausibility plausibility) {
        return new ArchiveValue(startTimestamp, endTimestamp, value, Double.isFinite(value) ? quality : 0, plausibility);
    }


    @Override
    public String toString() {
        // Both ends are shown in the system default zone; quality and plausibility are left out.
        return String.format("%s-%s %f",
                TimeFormatType.DateTimeHMsMs.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(startTimestamp), ZoneOffset.systemDefault())),
                TimeFormatType.DateTimeHMsMs.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp), ZoneOffset.systemDefault())),
                value
        );
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof IVarValue)) return false;

        // A value that reports a different type returns false here, before the cast below is
        // reached.
        if(getType() != ((IVarValue)obj).getType()) return false;

        ArchiveValue v = (ArchiveValue)obj;
        // equalValue kann NaN korrekt behandeln
        if (startTimestamp!=v.startTimestamp || endTimestamp!=v.endTimestamp || !equalValue(v) ||
                quality!=v.quality || plausibility!=v.plausibility) return false;


        return true;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putLong(startTimestamp);
        buffer.putLong(endTimestamp);
        buffer.putDouble(value);
        buffer.putDouble(quality);
        // The plausibility is stored as its ordinal, so reordering the Plausibility constants
        // changes how already written bytes are read back.
        buffer.put((byte)plausibility.ordinal());
    }

    /**
     * Java evaluates the arguments left to right, so the fields are taken in the order write put
     * them; the leading type byte must already be consumed, as the static IVarValue.read does.
     */
    public static ArchiveValue read(ByteBuffer buffer) {
        return new ArchiveValue(
                buffer.getLong(),
                buffer.getLong(),
                buffer.getDouble(),
                buffer.getDouble(),
                Plausibility.values()[buffer.get()]
        );
    }
}
