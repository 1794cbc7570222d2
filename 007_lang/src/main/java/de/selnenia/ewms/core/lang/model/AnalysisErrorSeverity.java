/*
 * Three severity levels for analysis results, declared from INFO to ERROR.
 */
package de.selnenia.ewms.core.lang.model;

public enum AnalysisErrorSeverity {
	INFO,
	WARNING,
	ERROR
}
