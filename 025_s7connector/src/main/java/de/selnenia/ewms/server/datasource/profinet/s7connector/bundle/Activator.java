/*
 * OSGi bundle activator that, on start, fetches the framework's LoggerFactory service and stores
 * it statically so other classes can reach it through the static getter without a BundleContext.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector.bundle;

import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
	
    private static LoggerFactory loggerFactory;

	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<LoggerFactory> lfServiceReference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = context.getService(lfServiceReference);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
	
    /**
     * Returns null until start has run.
     */
    public static LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }
}
