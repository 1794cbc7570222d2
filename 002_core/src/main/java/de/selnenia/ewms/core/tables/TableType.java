package de.selnenia.ewms.core.tables;

/**
 * The # of row entries.
 */
public enum TableType {
    Time,
    ObjectRangeValues,
    ObjectLastValues
}
