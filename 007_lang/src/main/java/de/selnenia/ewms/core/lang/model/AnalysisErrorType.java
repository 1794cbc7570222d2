/*
 * Eight kinds of analysis result, declared in alphabetical order.
 */
package de.selnenia.ewms.core.lang.model;

public enum AnalysisErrorType {
	CHECKED_MODE_COMPILE_TIME_ERROR,
	COMPILE_TIME_ERROR,
	HINT,
	LINT,
	STATIC_TYPE_WARNING,
	STATIC_WARNING,
	SYNTACTIC_ERROR,
	TODO
}
