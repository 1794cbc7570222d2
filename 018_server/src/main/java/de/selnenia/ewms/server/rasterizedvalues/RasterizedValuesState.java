/*
 * Enumerates four states: New, Initialization, InProgress and Idle.
 */
package de.selnenia.ewms.server.rasterizedvalues;

public enum RasterizedValuesState {
    New,
    Initialization,
    InProgress,
    Idle
}
