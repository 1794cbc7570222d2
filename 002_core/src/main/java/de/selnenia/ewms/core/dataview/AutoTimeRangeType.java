/*
 * Two orderings for an automatic time range: view node first or time selector first.
 */
package de.selnenia.ewms.core.dataview;

public enum AutoTimeRangeType {

	ViewNodeFirst,
	TimeSelectorFirst
}
