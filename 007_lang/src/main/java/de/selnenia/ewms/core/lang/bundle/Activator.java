/*
 * OSGi activator that, on start, looks up the LoggerFactory service and keeps it statically for
 * ScriptParser; getLoggerFactory returns null before start or without a registered service.
 */
package de.selnenia.ewms.core.lang.bundle;

import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	private static LoggerFactory loggerFactory;
	
	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<LoggerFactory> reference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = reference != null ? context.getService(reference) : null;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		
	}
	
	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

}
