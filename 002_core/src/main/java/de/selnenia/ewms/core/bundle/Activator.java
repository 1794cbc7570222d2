/*
 * Keeps two values as shared static state once the OSGi framework starts this bundle: the
 * file-system location of the workspace root and the LoggerFactory service from the bundle
 * context. Both getters return null until start has run, and stop leaves both values in place.
 */
package de.selnenia.ewms.core.bundle;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	private static IPath workspaceLocation;
	private static LoggerFactory loggerFactory;

	
	@Override
    public void start(BundleContext context) throws Exception {
		
		// stores workspace location
		Activator.workspaceLocation =  ResourcesPlugin.getWorkspace().getRoot().getLocation();

		// creates and stores logger factory
		ServiceReference<LoggerFactory> extensionRegistryReference = 
			context.getServiceReference(LoggerFactory.class);
		Activator.loggerFactory = context.getService(extensionRegistryReference);
	}

	@Override
    public void stop(BundleContext context) throws Exception {
	}

	
	public static IPath getWorkspaceLocation() {
		return workspaceLocation;
	}

	
	public static Logger createLogger(Class<?> clazz) {
		// The logger is named by the fully qualified name of clazz, so clazz must be non-null once
		// a factory is set.
		return loggerFactory != null ? loggerFactory.createLogger(clazz.getName()) : null;
	}

}
