/*
 * Declares an empty abstract type with no fields or methods.
 */
package de.selnenia.ewms.core.datasource;

public abstract class SignalAttributes {

}
