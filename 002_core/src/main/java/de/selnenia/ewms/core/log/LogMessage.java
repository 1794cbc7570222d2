package de.selnenia.ewms.core.log;

import java.time.Instant;

/**
 * One entry of the server log: when it was written, whether by the logger or for the user, its
 * level, its source and its text. Messages sort by time.
 */
public class LogMessage implements Comparable<Object> {

	private Instant timestamp;
	private LogType type;
	private LogLevel level;
	private String source;
	private String message;

	/**
	 * Leaves all fields null, and compareTo then fails on the null timestamp.
	 */
	public LogMessage() {
	}

	public LogMessage(Instant timestamp, LogType type, LogLevel level, String source, String message) {
		this.timestamp = timestamp;
		this.type = type;
		this.level = level;
		this.source = source;
		this.message = message;
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public LogType getType() {
		return type;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public int compareTo(Object o) {
		// Throws for anything that is not a LogMessage. Messages of the same instant compare
		// equal, so a sorted set keeps only one of them.
		return timestamp.compareTo(((LogMessage) o).timestamp);
	}

	@Override
	public String toString() {
		return String.format("%s %s [%s] %s", timestamp, level, source, message);
	}
}
