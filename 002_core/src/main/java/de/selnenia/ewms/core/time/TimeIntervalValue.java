package de.selnenia.ewms.core.time;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Generic value related to a time interval.
 *
 * @param <V> the value type.
 */
public class TimeIntervalValue<V> {
    private final long fromTs;
    private final long toTs;
    private final V    value;

    /**
     * Creates a new time-interval with the given value.
     *
     * @param fromTs the from timestamp
     * @param toTs the to timestamp
     * @param value the value belonging to that interval.
     */
    public TimeIntervalValue(final long fromTs, final long toTs, final V value) {
        // Empty and reversed intervals are rejected, so every instance has a positive length.
        if (fromTs >= toTs) {
            throw new IllegalArgumentException(String.format("Not an interval %s <-> %s",
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs), ZoneOffset.systemDefault()),
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs), ZoneOffset.systemDefault())));
        }

        this.fromTs = fromTs;
        this.toTs = toTs;
        this.value = value;
    }

    /**
     * Get the starting point of this time interval.
     *
     * @return from time.
     */
    public long getFromTs() {
        return fromTs;
    }

    /**
     * Get the ending point of this time interval.
     *
     * @return to time.
     */
    public long getToTs() {
        return toTs;
    }

    /**
     * Get the value assigned to this interval.
     *
     * @return a value.
     */
    public V getValue() {
        return value;
    }

    /**
     * Gets the time in ms during which both time intervals overlap.
     *
     * @param other the other time interval to check against.
     * @return time-span in ms where both time intervals intersect.
     */
    public long getIntersectDuration(final TimeIntervalValue<V> other) {
        // Negative when the intervals don't overlap, e.g. [0,10) and [15,20) give 10 - 15 = -5.
        return Math.min(toTs, other.toTs) - Math.max(fromTs, other.fromTs);
    }

    /**
     * Does this interval continue the other one without leaving
     * a gap? Both intervals must share the same value.
     *
     * @param other the interval to check it against.
     *
     * @return true, if this continues other, otherwise false.
     */
    public boolean continues(final TimeIntervalValue<V> other) {
        // Null values are not allowed here; a null value in other throws NullPointerException.
        // Touching ends count, so [0,5) followed by [5,9) continue.
        if (other.toTs == fromTs && other.value.equals(value)) {
            return true;
        }

        return false;
    }

    /**
     * If the interval doesn't exceed the given from or to boundaries,
     * this one is returned. Otherwise this returns an interval
     * narrowed to the boundaries.
     *
     * @param fromTs the requested starting point.
     * @param toTs   the requested ending point.
     *
     * @return the interval narrowed on the boundaries to match the
     *         requested interval ranges.
     */
    public TimeIntervalValue<V> in(final long fromTs, final long toTs) {
        // Keeps this instance when it already lies within the bounds; otherwise the clipped bounds
        // must still form an interval, or the constructor throws.
        if (fromTs <= this.fromTs && toTs >= this.toTs) {
            return this;
        } else {
            return new TimeIntervalValue<>(Math.max(fromTs, this.fromTs), Math.min(toTs, this.toTs), value);
        }
    }

    @Override
    public String toString() {
        return String.format("[%s - %s, \"%s\"]",
                LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs), ZoneOffset.systemDefault()),
                LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs), ZoneOffset.systemDefault()),
                value);
    }
}
