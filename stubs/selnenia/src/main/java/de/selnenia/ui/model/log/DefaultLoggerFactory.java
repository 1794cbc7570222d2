/*
 * Stand-in for the maker's UI logging helpers (not served by any package registry).
 */
package de.selnenia.ui.model.log;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;

/**
 * The logger factory used until the host offers one as a service: its loggers write through
 * java.util.logging.
 */
public final class DefaultLoggerFactory implements LoggerFactory {

	public static final DefaultLoggerFactory INSTANCE = new DefaultLoggerFactory();

	private DefaultLoggerFactory() {
	}

	@Override
	public Logger createLogger(String name) {
		java.util.logging.Logger delegate = java.util.logging.Logger.getLogger(name);
		return new Logger() {
			@Override
			public void log(Level level, String message, Throwable t) {
				delegate.log(toJul(level), message, t);
			}

			@Override
			public boolean isEnabled(Level level) {
				return delegate.isLoggable(toJul(level));
			}
		};
	}

	private static java.util.logging.Level toJul(Logger.Level level) {
		switch (level) {
		case TRACE:
			return java.util.logging.Level.FINEST;
		case DEBUG:
			return java.util.logging.Level.FINE;
		case INFO:
			return java.util.logging.Level.INFO;
		case WARNING:
			return java.util.logging.Level.WARNING;
		default:
			return java.util.logging.Level.SEVERE;
		}
	}
}
