/*
 * Part of the plain stand-in of the e(fx)clipse JavaFX workbench (not served by any package
 * registry): the e4 logger of the application context.
 */
package de.selnenia.ewms.workbench;

import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.fx.core.log.Logger.Level;

/**
 * The e4 {@link Logger} that e4's own services (part and model service) log to, written to an
 * e(fx)clipse logger.
 */
final class WorkbenchLogger extends Logger {

	private final org.eclipse.fx.core.log.Logger logger;

	WorkbenchLogger(org.eclipse.fx.core.log.Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isErrorEnabled() {
		return this.logger.isEnabled(Level.ERROR);
	}

	@Override
	public void error(Throwable t, String message) {
		this.logger.log(Level.ERROR, message, t);
	}

	@Override
	public boolean isWarnEnabled() {
		return this.logger.isEnabled(Level.WARNING);
	}

	@Override
	public void warn(Throwable t, String message) {
		this.logger.log(Level.WARNING, message, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return this.logger.isEnabled(Level.INFO);
	}

	@Override
	public void info(Throwable t, String message) {
		this.logger.log(Level.INFO, message, t);
	}

	@Override
	public boolean isTraceEnabled() {
		return this.logger.isEnabled(Level.TRACE);
	}

	@Override
	public void trace(Throwable t, String message) {
		this.logger.log(Level.TRACE, message, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return this.logger.isEnabled(Level.DEBUG);
	}

	@Override
	public void debug(Throwable t) {
		this.logger.log(Level.DEBUG, null, t);
	}

	@Override
	public void debug(Throwable t, String message) {
		this.logger.log(Level.DEBUG, message, t);
	}
}
