/*
 * Names the three kinds of raw values view.
 */
package de.selnenia.ewms.core.rawvalues;

public enum RawValuesViewType {

    RealtimeView,
    GlobalView,
    CustomView;

    public static RawValuesViewType fromValue(String value) {
        // Null or empty input gives null. Any other unknown name makes valueOf throw
        // IllegalArgumentException.
        if (value == null || value.isEmpty()) {
            return null;
        }
        return valueOf(value);
    }

}
