package de.selnenia.ewms.core.report;

/**
 * How the elements of a report profile are grouped: one section per structure object, holding
 * that object's tables, or one section per table report.
 */
public enum ReportItemGroupType {
	/**
	 * ReportProfile stores this by ordinal, so keep the order of the constants.
	 */
	Object,
	Table
}
