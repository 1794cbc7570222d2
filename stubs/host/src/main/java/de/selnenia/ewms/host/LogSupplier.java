/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see Host).
 */
package de.selnenia.ewms.host;

import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.fx.core.log.LoggerFactory;

/**
 * Gives e4 DI the {@link org.eclipse.fx.core.log.Log @Log} loggers: each is named after the class it
 * is injected into.
 */
final class LogSupplier extends ExtendedObjectSupplier {

	private final LoggerFactory loggerFactory;

	LogSupplier(LoggerFactory loggerFactory) {
		this.loggerFactory = loggerFactory;
	}

	@Override
	public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
		return loggerFactory.createLogger(requestor.getRequestingObjectClass().getName());
	}
}
