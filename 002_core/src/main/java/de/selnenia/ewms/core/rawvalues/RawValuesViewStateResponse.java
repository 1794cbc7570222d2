/*
 * Pairs a raw values view state with a progress figure. The constructor stores both as given and
 * does not check the progress range.
 */
package de.selnenia.ewms.core.rawvalues;

public class RawValuesViewStateResponse {

    private final RawValuesViewState state;
    private final double progress;

    public RawValuesViewStateResponse(RawValuesViewState state, double progress) {
        this.state = state;
        this.progress = progress;
    }

    public RawValuesViewState getState() {
        return state;
    }

    public double getProgress() {
        return progress;
    }

}
