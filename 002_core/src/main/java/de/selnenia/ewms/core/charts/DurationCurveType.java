/*
 * Declares two constants, Increment and Decrement, with no behaviour attached.
 */
package de.selnenia.ewms.core.charts;

public enum DurationCurveType
{
	Increment,
	Decrement;
}
