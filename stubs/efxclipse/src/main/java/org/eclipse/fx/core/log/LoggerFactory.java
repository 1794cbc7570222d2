/*
 * Stand-in for the e(fx)clipse 3.x logging API (not served by any package registry).
 */
package org.eclipse.fx.core.log;

/**
 * Creates named loggers; the host stand-in offers one as a service.
 */
public interface LoggerFactory {

	Logger createLogger(String name);
}
