/*
 * Kinds of w axis: none, time, or a variable with units.
 */
package de.selnenia.ewms.core.charts;

public enum Chart3DWAxisType {
	None, Time, Variable;
}
