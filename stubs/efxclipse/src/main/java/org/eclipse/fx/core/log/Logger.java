/*
 * Stand-in for the e(fx)clipse 3.x logging API (not served by any package registry): the members the
 * project calls, written from its callers.
 */
package org.eclipse.fx.core.log;

/**
 * A named logger; every convenience method ends in {@link #log(Level, String, Throwable)}.
 */
public interface Logger {

	/** Severity of a message. */
	enum Level {
		TRACE, DEBUG, INFO, WARNING, ERROR, FATAL
	}

	void log(Level level, String message, Throwable t);

	boolean isEnabled(Level level);

	default void trace(String message) {
		log(Level.TRACE, message, null);
	}

	default void debug(String message) {
		log(Level.DEBUG, message, null);
	}

	default void debug(String message, Throwable t) {
		log(Level.DEBUG, message, t);
	}

	default void info(String message) {
		log(Level.INFO, message, null);
	}

	default void info(String message, Throwable t) {
		log(Level.INFO, message, t);
	}

	default void warning(String message) {
		log(Level.WARNING, message, null);
	}

	default void warning(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	default void error(String message) {
		log(Level.ERROR, message, null);
	}

	default void error(String message, Throwable t) {
		log(Level.ERROR, message, t);
	}

	default void debugf(String format, Object... args) {
		logf(Level.DEBUG, format, null, args);
	}

	default void debugf(String format, Throwable t, Object... args) {
		logf(Level.DEBUG, format, t, args);
	}

	default void infof(String format, Object... args) {
		logf(Level.INFO, format, null, args);
	}

	default void infof(String format, Throwable t, Object... args) {
		logf(Level.INFO, format, t, args);
	}

	default void warningf(String format, Object... args) {
		logf(Level.WARNING, format, null, args);
	}

	default void warningf(String format, Throwable t, Object... args) {
		logf(Level.WARNING, format, t, args);
	}

	default void errorf(String format, Object... args) {
		logf(Level.ERROR, format, null, args);
	}

	default void errorf(String format, Throwable t, Object... args) {
		logf(Level.ERROR, format, t, args);
	}

	private void logf(Level level, String format, Throwable t, Object... args) {
		if (isEnabled(level)) {
			log(level, String.format(format, args), t);
		}
	}
}
