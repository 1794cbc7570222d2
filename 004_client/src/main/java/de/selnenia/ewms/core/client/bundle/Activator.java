/*
 * Runs when the OSGi framework starts the bundle. It looks up the extension registry service, the
 * logger factory service and the workspace root location, and keeps them in static fields so other
 * client code can read them without a BundleContext.
 */
package de.selnenia.ewms.core.client.bundle;

import de.selnenia.ui.model.log.DefaultLoggerFactory;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	public static IExtensionRegistry extensionRegistry;
	/**
	 * Holds DefaultLoggerFactory.INSTANCE until start replaces it with the registered
	 * LoggerFactory service, so getLoggerFactory returns a factory even before the bundle has
	 * started.
	 */
	private static LoggerFactory loggerFactory = DefaultLoggerFactory.INSTANCE;
	private static IPath workspaceLocation;

	@SuppressWarnings("unchecked")
	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<IExtensionRegistry> extensionRegistryReference = context.getServiceReference(IExtensionRegistry.class);
		extensionRegistry = context.getService(extensionRegistryReference);

		ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = context.getService(loggerServiceReference);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspaceLocation = workspace.getRoot().getLocation();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	/**
	 * Null until start has run; stop does not clear it.
	 */
	public static IPath getWorkspaceLocation() {
		return workspaceLocation;
	}

	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}
}
