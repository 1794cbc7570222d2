/*
 * Log severities, declared from DEBUG up to ERROR.
 */
package de.selnenia.ewms.core.log;

public enum LogLevel {
	DEBUG,
	INFO,
	WARNING,
	ERROR
}
