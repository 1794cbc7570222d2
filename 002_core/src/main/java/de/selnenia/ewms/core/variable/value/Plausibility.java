/*
 * Flags how plausible a value is; the ordinal of each constant is written as one byte by the value
 * classes.
 */
package de.selnenia.ewms.core.variable.value;

public enum Plausibility {
    Ok, UpperLimit, LowerLimit, Missing
}
