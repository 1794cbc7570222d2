/*
 * Keeps bundle-wide state for the export code in static fields behind static getters. When the
 * bundle starts, it fetches the LoggerFactory service and stores the location of the workspace
 * root. Both getters return null until start has run, and stop releases nothing.
 */
package de.selnenia.ewms.server.export.bundle;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
	private static LoggerFactory loggerFactory;
	private static IPath workspaceLocation;

	@Override
	public void start(BundleContext context) throws Exception {
		ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
		loggerFactory = context.getService(loggerServiceReference);
		// This needs the Eclipse resources workspace to be available when the bundle starts.
		workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	public static IPath getWorkspaceLocation() {
		return workspaceLocation;
	}

}
