/*
 * Stand-in for the e(fx)clipse 3.x logging back end (not served by any package registry): loggers
 * that write through Log4j 2.
 */
package org.eclipse.fx.core.log;

import org.apache.logging.log4j.LogManager;

/**
 * The {@link LoggerFactory} the host stand-in serves: each logger writes to the Log4j 2 logger of
 * the same name.
 */
public class Log4j2LoggerFactory implements LoggerFactory {

	@Override
	public Logger createLogger(String name) {
		org.apache.logging.log4j.Logger delegate = LogManager.getLogger(name);
		return new Logger() {
			@Override
			public void log(Level level, String message, Throwable t) {
				delegate.log(toLog4j(level), message, t);
			}

			@Override
			public boolean isEnabled(Level level) {
				return delegate.isEnabled(toLog4j(level));
			}
		};
	}

	static org.apache.logging.log4j.Level toLog4j(Logger.Level level) {
		switch (level) {
		case TRACE:
			return org.apache.logging.log4j.Level.TRACE;
		case DEBUG:
			return org.apache.logging.log4j.Level.DEBUG;
		case INFO:
			return org.apache.logging.log4j.Level.INFO;
		case WARNING:
			return org.apache.logging.log4j.Level.WARN;
		case ERROR:
			return org.apache.logging.log4j.Level.ERROR;
		default:
			return org.apache.logging.log4j.Level.FATAL;
		}
	}
}
