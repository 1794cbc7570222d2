/*
 * Lists the four outcomes a prepare-create response can carry.
 */
package de.selnenia.ewms.core.rawvalues;

public enum RawValuesViewPrepareCreateResponseType {

    Ok,
    Warning,
    Reject,
    Error

}
