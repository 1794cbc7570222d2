/*
 * Names where a value came from; StoredVarValue.read decodes the source from its ordinal byte, so
 * the order of the constants matters.
 */
package de.selnenia.ewms.core.variable.value;

public enum ValueSource {
    None, NaN, Archive, Calculated, Model, Measured, Supplement, ObjectParameter, Mixed
}
