package de.selnenia.ewms.core.time;

import java.time.Instant;

public class TimeRange {

    /**
     * Spans every instant; in() would call toEpochMilli on these bounds, which overflows for
     * Instant.MIN and Instant.MAX and throws.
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
     * Bounds are exclusive at from and inclusive at to, e.g. from=100, to=200 accepts 101 to 200;
     * a null bound is open.
     */
    public boolean in(final long ts) {
        if (from != null && ts <= from.toEpochMilli()) {
            return false;
        }
        if (to != null && ts > to.toEpochMilli()) {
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

        // Throws NullPointerException when from or to of this range is null, although in() treats
        // null bounds as open.
        if (from.equals(tr.getFrom()) && to.equals(tr.getTo())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes both bounds, so a range used as a map key must not be changed through the setters
        // afterwards.
        return from.hashCode() + 17 * to.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s <-> %s", from, to);
    }
}
