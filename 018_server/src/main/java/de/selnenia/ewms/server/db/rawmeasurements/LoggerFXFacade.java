/*
 * Adapts the commons-transaction logger interface onto an e(fx)clipse Logger: each call is
 * forwarded to the wrapped logger at a matching level, and createLogger builds a fresh adapter
 * from the bundle's logger factory.
 */
package de.selnenia.ewms.server.db.rawmeasurements;

import de.selnenia.ewms.server.bundle.Activator;

import org.apache.commons.transaction.util.LoggerFacade;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.Logger.Level;

/**
 * Lets the commons-transaction file resource manager log through an e(fx)clipse {@link Logger}:
 * fine is debug, finer and finest are trace, severe is error.
 */
public class LoggerFXFacade implements LoggerFacade {

	/**
	 * Receives all output; the constructor does not check it for null.
	 */
	private final Logger logger;

	public LoggerFXFacade(Logger logger) {
		this.logger = logger;
	}

	@Override
	public LoggerFacade createLogger(String name) {
		// Builds a separate adapter for the given name and leaves this one unchanged.
		return new LoggerFXFacade(Activator.getLoggerFactory().createLogger(name));
	}

	@Override
	public void logInfo(String message) {
		logger.info(message);
	}

	@Override
	public void logFine(String message) {
		logger.debug(message);
	}

	@Override
	public boolean isFineEnabled() {
		return logger.isEnabled(Level.DEBUG);
	}

	@Override
	public void logFiner(String message) {
		logger.trace(message);
	}

	@Override
	public boolean isFinerEnabled() {
		return logger.isEnabled(Level.TRACE);
	}

	@Override
	public void logFinest(String message) {
		// Finest has no level of its own and shares trace with finer, so both enabled checks give
		// the same answer.
		logger.trace(message);
	}

	@Override
	public boolean isFinestEnabled() {
		return logger.isEnabled(Level.TRACE);
	}

	@Override
	public void logWarning(String message) {
		logger.warning(message);
	}

	@Override
	public void logWarning(String message, Throwable t) {
		logger.warning(message, t);
	}

	@Override
	public void logSevere(String message) {
		logger.error(message);
	}

	@Override
	public void logSevere(String message, Throwable t) {
		logger.error(message, t);
	}
}
