/*
 * Stand-in for e(fx)clipse 3.x ExceptionHandler (not served by any package registry): the members
 * the project calls, written from its callers.
 */
package org.eclipse.fx.core;

/**
 * Handles exceptions nobody caught; the host hands each one of the UI thread to the registered
 * handlers.
 */
public interface ExceptionHandler {

	void handleException(ExceptionData data);

	/** The exception to handle. */
	@FunctionalInterface
	interface ExceptionData {

		Throwable throwable();
	}
}
