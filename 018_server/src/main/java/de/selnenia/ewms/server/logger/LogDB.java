/*
 * Keeps an in-memory history of log messages for each log type, in timestamp order and capped at a
 * configured pool size. init hooks a listener onto the Log4j appender named LogToListener, so each
 * logged event is converted and fed to addMessage, and it also reads the pool size from the server
 * config. Readers and the writer share one static map guarded by a read/write lock, so queries can
 * run together while each insert runs alone.
 */
package de.selnenia.ewms.server.logger;

import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.core.log.LogMessage;
import de.selnenia.ewms.core.log.LogType;
import de.selnenia.ewms.server.Server;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ObservableAppender;
import org.apache.logging.log4j.core.config.Configuration;

public class LogDB {

	/**
	 * Upper bound for the pool size, and also the count getMessages asks for, so that call returns
	 * every retained message.
	 */
	private static final int MAX_POOL_SIZE = 100_000;

	private static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private static final Lock readLock = readWriteLock.readLock();
	private static final Lock writeLock = readWriteLock.writeLock();


	/**
	 * One TreeMap per LogType keyed by timestamp; a new message with the same timestamp as a
	 * stored one of that type replaces it.
	 */
	private static final Map<LogType, TreeMap<Instant, LogMessage>> MESSAGES = new HashMap<>();

	/**
	 * Stays 0 until init runs, and with 0 every addMessage trims the map back to empty, so init
	 * must run before messages are added.
	 */
	private static int poolSize = 0;

	public static void init() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		Appender appender = config.getAppender("LogToListener");
		// If the appender is missing or of another type, no listener is attached and only messages
		// passed to addMessage directly are kept.
		if (appender instanceof ObservableAppender) {
			((ObservableAppender) appender).addListener(le -> {
				// Rebuilds an Instant from milliseconds plus sub-millisecond nanoseconds, so
				// events within one millisecond can get distinct keys when the event carries that
				// precision.
				Instant ts = Instant.ofEpochMilli(le.getInstant().getEpochMillisecond()).plusNanos(le.getInstant().getNanoOfMillisecond());
				Level level = le.getLevel();
				String loggerName = le.getLoggerName();
				String message = le.getMessage().getFormattedMessage();
				// Every captured logger event is stored of type Logger with its own level: DEBUG and
				// below as DEBUG, WARN as WARNING, ERROR and above as ERROR.
				LogLevel logLevel = level.isMoreSpecificThan(Level.ERROR) ? LogLevel.ERROR : level.isMoreSpecificThan(Level.WARN) ? LogLevel.WARNING : level.isMoreSpecificThan(Level.INFO) ? LogLevel.INFO : LogLevel.DEBUG;
				LogMessage logMessage = new LogMessage(ts, LogType.Logger, logLevel, loggerName, message);
				addMessage(logMessage);
			});
		}


		// Example: a configured size of 0 or 200000 falls back to 100000, while 500 is used as is.
		if (Server.getConfig().getLogPoolSize() > 0 && Server.getConfig().getLogPoolSize() <= MAX_POOL_SIZE) {
			poolSize = Server.getConfig().getLogPoolSize();
		} else {
			poolSize = MAX_POOL_SIZE;
		}

	}

	/**
	 * Walks the type's messages newest first, keeps those at or above minLevel in LogLevel's
	 * ordering, and stops once count are collected; the result is ordered newest first.
	 */
	public static LogMessage[] getLastMessages(LogType type, int count, LogLevel minLevel) {
		readLock.lock();
		try {
			TreeMap<Instant, LogMessage> typedMessages = LogDB.MESSAGES.get(type);
			if (typedMessages == null || typedMessages.isEmpty()) {
				return new LogMessage[0];
			}
			else {
				LinkedList<LogMessage> lastMessages = new LinkedList<>();
				for (LogMessage message: typedMessages.descendingMap().values()) {
					if (message.getLevel().compareTo(minLevel) >= 0) {
						lastMessages.add(message);
					}
					if (lastMessages.size() >= count) {
						break;
					}
				}
				return lastMessages.toArray(LogMessage[]::new);
			}
		}
		finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns null when no message of that type is at or above minLevel.
	 */
	public static LogMessage getLastMessage(LogType type, LogLevel minLevel) {
		LogMessage[] lastMessageArray = getLastMessages(type, 1, minLevel);
		if (lastMessageArray.length == 1) {
			return lastMessageArray[0];
		}
		return null;
	}

	public static void addMessage(LogMessage message) {
		writeLock.lock();
		try {
			TreeMap<Instant, LogMessage> typedMessages = LogDB.MESSAGES.get(message.getType());
			if (typedMessages == null) {
				typedMessages = new TreeMap<>();
				LogDB.MESSAGES.put(message.getType(), typedMessages);
			}
			typedMessages.put(message.getTimestamp(), message);

			// Drops the oldest entries until the map is within poolSize; e.g. with poolSize 3,
			// adding a fourth message removes the one with the earliest timestamp.
			while (!typedMessages.isEmpty() && typedMessages.size() > poolSize) {		// pool size limit
				typedMessages.pollFirstEntry();
			}
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Builds the full filtered array only to take its length.
	 */
	public static int getMessageCount(LogType type, LogLevel minLevel) {
		return getMessages(type, minLevel).length;
	}

	public static LogMessage[] getMessages(LogType type, LogLevel minLevel) {
		return getLastMessages(type, MAX_POOL_SIZE, minLevel);
	}

}
