/*
 * Reports the outcome of preparing a view creation, together with the expected RAM and disk sizes.
 * Both sizes are also available scaled by 2^30.
 */
package de.selnenia.ewms.core.rawvalues;

public class RawValuesViewPrepareCreateResponse {

    private final RawValuesViewPrepareCreateResponseType type;
    private final long expectedRamSize;
    private final long expectedHddSize;

    public RawValuesViewPrepareCreateResponse(RawValuesViewPrepareCreateResponseType type, long expectedRamSize, long expectedHddSize) {
        this.type = type;
        this.expectedRamSize = expectedRamSize;
        this.expectedHddSize = expectedHddSize;
    }

    public RawValuesViewPrepareCreateResponseType getType() {
        return type;
    }

    public long getExpectedRamSize() {
        return expectedRamSize;
    }

    public double getExpectedRamSizeGb() {
        // Math.pow returns a double, so the division is floating point: 3,221,225,472 gives 3.0,
        // and 1,610,612,736 gives 1.5 rather than being truncated to 1.
        return expectedRamSize / Math.pow(2, 30);
    }

    public long getExpectedHddSize() {
        return expectedHddSize;
    }

    public double getExpectedHddSizeGb() {
        return expectedHddSize / Math.pow(2, 30);
    }
}
