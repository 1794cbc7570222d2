/*
 * When the bundle starts, looks up the LoggerFactory service and keeps it in a public static field
 * for other code in the bundle.
 */
package de.selnenia.ewms.server.datasource.opcua.milo.bundle;

import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
    /**
     * Null until start has run.
     */
    public static LoggerFactory loggerFactory;

    
	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<LoggerFactory> factoryReference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = context.getService(factoryReference);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
