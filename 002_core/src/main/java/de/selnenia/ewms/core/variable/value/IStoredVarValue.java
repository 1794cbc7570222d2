/*
 * Extends IVarValue with a start timestamp, so a value covers an interval. Every default copy
 * variant funnels into the five-argument copy that implementations supply, and keeps the fields it
 * is not given from this.
 */
package de.selnenia.ewms.core.variable.value;

public interface IStoredVarValue extends IVarValue {
    public long getStartTimestamp();

    default IVarValue copy() {
        return this.copy(this.getStartTimestamp(), this.getEndTimestamp(), this.getValue(), this.getQuality(), this.getPlausibility());
    }

    default IVarValue copy(double newValue) {
        return this.copy(this.getStartTimestamp(), this.getEndTimestamp(), newValue, this.getQuality(), this.getPlausibility());
    }

    default IVarValue copy(long newEndTimestamp) {
        return this.copy(this.getStartTimestamp(), newEndTimestamp, this.getValue(), this.getQuality(), this.getPlausibility());
    }

    default IStoredVarValue copy(long newStartTimestamp, long newEndTimestamp) {
        return this.copy(newStartTimestamp, newEndTimestamp, this.getValue(), this.getQuality(), this.getPlausibility());
    }

    default IStoredVarValue copy(long newStartTimestamp, long newEndTimestamp, double newValue) {
        return this.copy(newStartTimestamp, newEndTimestamp, newValue, this.getQuality(), this.getPlausibility());
    }

    public IStoredVarValue copy(long startTimestamp, long endTimestamp, double value, double quality, Plausibility plausibility);

    default IVarValue copyWithTimeShift(long timeShift) {
        // Both ends move by the same amount, while value and quality stay as they are.
        return this.copy(this.getStartTimestamp() + timeShift, this.getEndTimestamp() + timeShift);
    }

    default long getIntersectInterval(long from, long to) {
        // Returns the overlap length, which is negative when the ranges are disjoint. For a value
        // spanning 100–200, the range 150–400 gives 200-150=50, and 300–400 gives 200-300=-100.
        return Math.min(to, this.getEndTimestamp()) - Math.max(from, this.getStartTimestamp());
    }
}
