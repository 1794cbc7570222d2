/*
 * Holds a time range as two epoch-millisecond bounds and serializes it as a version int followed
 * by begin and end, 20 bytes in all. This is the layout TimeRangeMetadataReader parses back.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.server.db.randomaccess.IMetadata;

import java.nio.ByteBuffer;
import java.time.Instant;

public class TimeRangeMetadata implements IMetadata {
    public static final int VERSION = 1;

    /**
     * Boxed so that an unset bound stays null; toByteArray and toString unbox both bounds and
     * throw NullPointerException until both setters have run.
     */
    private Long begin;
    private Long end;

    public Long getTimeRangeBegin() {
        return begin;
    }

    public void setTimeRangeBegin(long begin) {
        this.begin = begin;
    }

    public Long getTimeRangeEnd() {
        return end;
    }

    public void setTimeRangeEnd(long end) {
        this.end = end;
    }

    @Override
    public byte[] toByteArray() {
        // Four bytes for VERSION plus eight each for begin and end, in ByteBuffer's default
        // big-endian order.
        byte[] data = new byte[4 + 8 + 8];
        ByteBuffer.wrap(data)
                .putInt(VERSION)
                .putLong(begin)
                .putLong(end);
        return data;
    }

    @Override
    public String toString(){
        return String.format("[%s - %s]",
                Instant.ofEpochMilli(getTimeRangeBegin()),
                Instant.ofEpochMilli(getTimeRangeEnd()));
    }
}
