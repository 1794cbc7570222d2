/*
 * Immutable holder pairing a characteristic function with its previous and its new begin instant;
 * it only stores and returns them.
 */
package de.selnenia.ewms.core.characteristic;

import java.time.Instant;

public class Characteristic2DFunctionChange {
    private final Instant oldBegin;
    private final Instant newBegin;
    private final Characteristic2DFunction function;

    public Characteristic2DFunctionChange(Instant oldBegin, Instant newBegin, Characteristic2DFunction function) {
        this.oldBegin = oldBegin;
        this.newBegin = newBegin;
        this.function = function;
    }

    public Instant getOldBegin() {
        return oldBegin;
    }

    public Instant getNewBegin() {
        return newBegin;
    }

    public Characteristic2DFunction getFunction() {
        return function;
    }
}
