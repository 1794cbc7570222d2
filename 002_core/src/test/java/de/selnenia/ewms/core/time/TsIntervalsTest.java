/*
 * Checks that added intervals are kept sorted and merged when they touch or overlap, and that a
 * reversed or empty interval is refused with a message naming its bounds.
 */
package de.selnenia.ewms.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TsIntervalsTest {

    @Test
    void touchingAndOverlappingIntervalsMergeInOrder() {
        final TsIntervals intervals = new TsIntervals();
        intervals.addInterval(10, 20);
        intervals.addInterval(40, 50);
        intervals.addInterval(0, 5);
        // 5–12 touches 0–5 and overlaps 10–20, so the three join into 0–20.
        intervals.addInterval(5, 12);
        assertEquals(List.of(new TsInterval(0, 20), new TsInterval(40, 50)), List.copyOf(intervals.getIntervals()));
        // 15–45 bridges the gap, leaving one interval, 0–50.
        intervals.addInterval(15, 45);
        assertEquals(List.of(new TsInterval(0, 50)), List.copyOf(intervals.getIntervals()));
    }

    @Test
    void emptyOrReversedIntervalIsRejectedWithItsBounds() {
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new TsIntervals().addInterval(20_000, 10_000));
        // The message lists "to" before "from", each shown in a formatted form ending in :10 and
        // :20.
        assertTrue(e.getMessage().matches("Illegal Interval bounds to \\(.*:10\\) <= from \\(.*:20\\)"), e.getMessage());
        // Equal bounds count as empty and are refused too.
        assertThrows(IllegalArgumentException.class, () -> new TsInterval(5, 5));
    }
}
