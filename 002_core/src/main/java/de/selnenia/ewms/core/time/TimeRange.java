/*
 * Holds a mutable pair of instants and tests epoch-millisecond timestamps against it, where a null
 * bound leaves that side open; equality and hashing follow both bounds.
 */
package de.selnenia.ewms.core.time;

import java.time.Instant;
import java.util.Objects;

public class TimeRange {

    /**
     * Spans every instant; in() compares instants directly, so these extreme bounds are safe.
     */
    public static final TimeRange REALTIME = new TimeRange(Instant.MIN, Instant.MAX);

    public static final String DAO_NAMESPACE = "timerange";

    private Instant from;
    private Instant to;

    public TimeRange(final Instant from, final Instant to) {
        this.from = from;
        this.to = to;
    }

    public Instant getFrom() {
        return from;
    }

    public void setFrom(final Instant from) {
        this.from = from;
    }

    public Instant getTo() {
        return to;
    }

    public void setTo(final Instant to) {
        this.to = to;
    }

    /**
     * The lower bound is exclusive and the upper inclusive: with from at epoch 0 and to at 1000
     * ms, ts 0 gives false, ts 1 and ts 1000 give true, and ts 1001 gives false.
     */
    public boolean in(final long ts) {
        final Instant t = Instant.ofEpochMilli(ts);
        if (from != null && !t.isAfter(from)) {
            return false;
        }
        if (to != null && t.isAfter(to)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof TimeRange)) {
            return false;
        }

        final TimeRange tr = (TimeRange)obj;

        // Null bounds are open, as in in(), and compare equal to each other.
        if (Objects.equals(from, tr.getFrom()) && Objects.equals(to, tr.getTo())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 for a null bound, so ranges that equals treats as equal also
        // hash alike.
        return Objects.hashCode(from) + 17 * Objects.hashCode(to);
    }

    @Override
    public String toString() {
        return String.format("%s <-> %s", from, to);
    }
}
