/*
 * Checks the membership rules of a time range: the start is exclusive and the end inclusive, a
 * null bound leaves that side open, the realtime range holds every timestamp, and ranges with null
 * bounds still compare and hash by their bounds.
 */
package de.selnenia.ewms.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TimeRangeTest {

    @Test
    void inExcludesFromAndIncludesTo() {
        final TimeRange range = new TimeRange(Instant.ofEpochMilli(100), Instant.ofEpochMilli(200));
        // With from 100 and to 200, exactly 101 through 200 are inside.
        assertFalse(range.in(100));
        assertTrue(range.in(101));
        assertTrue(range.in(200));
        assertFalse(range.in(201));
    }

    @Test
    void nullBoundsAreOpen() {
        final TimeRange range = new TimeRange(null, Instant.ofEpochMilli(200));
        // An open start reaches down to the smallest long.
        assertTrue(range.in(Long.MIN_VALUE));
        assertFalse(range.in(201));
    }

    @Test
    void realtimeSpansEveryTimestamp() {
        assertTrue(TimeRange.REALTIME.in(0));
        assertTrue(TimeRange.REALTIME.in(Long.MAX_VALUE));
    }

    @Test
    void rangesWithOpenBoundsCompareAndHash() {
        final TimeRange range = new TimeRange(null, Instant.ofEpochMilli(200));
        final TimeRange same = new TimeRange(null, Instant.ofEpochMilli(200));
        assertEquals(range, same);
        assertEquals(range.hashCode(), same.hashCode());
        // Open sides must match for equality: (null, 200) differs from (100, null).
        assertNotEquals(range, new TimeRange(Instant.ofEpochMilli(100), null));
    }
}
