package de.selnenia.ewms.core.fx.charts;

import java.time.Instant;

/**
 * Receives crosshair moves from a chart, given as a timestamp and its x and y coordinates.
 */
public interface CrosshairValueChangedListener {

    /**
     * Called when the chart crosshair position has changed.
     * @param timestamp Current timestamp of the crosshair
     * @param xValue    First coordinate value (x) of the crosshair
     * @param yValue    Second coordinate value (y) of the crosshair
     */
    void valueChanged(final Instant timestamp, final double xValue, final double yValue);
}
