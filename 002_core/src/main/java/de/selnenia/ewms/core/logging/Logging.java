package de.selnenia.ewms.core.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Routes java.util.logging, which JavaFX and libraries write to, into the Log4j 2 back end that
 * the program's own loggers use.
 */
public final class Logging {

	private static final SimpleFormatter FORMATTER = new SimpleFormatter();

	private Logging() {
	}

	/** Replaces the handlers of the java.util.logging root logger by one that forwards to Log4j 2. */
	public static synchronized void install() {
		java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
		// Dropping the existing handlers, such as the default console one, keeps records from
		// being written twice. Calling install again replaces the earlier forwarder.
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// A null logger name maps to the Log4j root logger.
				String name = record.getLoggerName() != null ? record.getLoggerName() : "";
				org.apache.logging.log4j.LogManager.getLogger(name).log(toLog4jLevel(record.getLevel()),
						FORMATTER.formatMessage(record), record.getThrown());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private static org.apache.logging.log4j.Level toLog4jLevel(Level level) {
		// E.g. CONFIG (700) lies between FINE (500) and INFO (800) and becomes DEBUG. FINER and
		// FINEST become TRACE.
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return org.apache.logging.log4j.Level.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return org.apache.logging.log4j.Level.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return org.apache.logging.log4j.Level.INFO;
		} else if (value >= Level.FINE.intValue()) {
			return org.apache.logging.log4j.Level.DEBUG;
		}
		return org.apache.logging.log4j.Level.TRACE;
	}
}
