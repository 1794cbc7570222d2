/*
 * Enumerates the kinds of signal node that SignalId uses for icons and its full id.
 */
package de.selnenia.ewms.core.datasource;

public enum SignalType {
	Unknown, Folder, Value, Property, Method, Variable, Other
}
