/*
 * Looks up the extension registry and logger factory services from the OSGi bundle context when
 * the bundle starts and stores them in static fields. Other classes in the bundle reach them
 * through the static getters, which return null until start has run; stop releases nothing.
 */
package de.selnenia.ewms.server.datasource.bundle;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
/**
 * Static so that classes without a bundle context, such as the REST resources' static loggers, can
 * reach the factory.
 */
private static LoggerFactory loggerFactory;
	
	private static IExtensionRegistry extensionRegistry;
	
	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<IExtensionRegistry> extensionRegistryReference = context.getServiceReference(IExtensionRegistry.class);
		extensionRegistry = context.getService(extensionRegistryReference);
		
		ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = context.getService(loggerServiceReference);
	}
	@Override
	public void stop(BundleContext context) throws Exception {}	


	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	public static IExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

}
