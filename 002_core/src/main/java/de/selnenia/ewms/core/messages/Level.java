/*
 * Three severities used as the priority of a Message.
 */
package de.selnenia.ewms.core.messages;

public enum Level {
	Info,
	Warning,
	Error
}
