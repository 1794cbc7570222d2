/*
 * Bundle activator that, on start, looks up the extension registry and logger factory services and
 * the workspace root location. It keeps them in static fields read through static getters, and on
 * stop shuts the server down. Each getter returns null until start has run.
 */
package de.selnenia.ewms.server.bundle;

import de.selnenia.ewms.server.Server;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

  private static IExtensionRegistry extensionRegistry;
  private static LoggerFactory loggerFactory;
  private static IPath workspaceLocation;

  @Override
  public void start(final BundleContext context) throws Exception {

    ServiceReference<IExtensionRegistry> extensionRegistryServiceRef = context.getServiceReference(IExtensionRegistry.class);
    extensionRegistry = context.getService(extensionRegistryServiceRef);

    ServiceReference<LoggerFactory> loggerFactoryServiceRef = context.getServiceReference(LoggerFactory.class);
    loggerFactory = context.getService(loggerFactoryServiceRef);

    // Resolved once at start, so later workspace moves are not reflected.
    workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();

  }

  @Override
  public void stop(final BundleContext context) throws Exception {
    // The static fields are not cleared, so the getters keep returning the values from start.
    Server.shutdown();
  }

  public static IExtensionRegistry getExtensionRegistry() {
    return extensionRegistry;
  }

  public static LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

  public static IPath getWorkspaceLocation() {
    return workspaceLocation;
  }

}
