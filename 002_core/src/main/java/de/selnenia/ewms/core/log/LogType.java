/*
 * Two log entry kinds, Logger and User, in declaration order.
 */
package de.selnenia.ewms.core.log;

public enum LogType {
	Logger,
	User
}
