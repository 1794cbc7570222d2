package de.selnenia.ewms.gui.bundle;

import de.selnenia.ewms.core.logging.Logging;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** Activator class of the de.selnenia.ewms.gui plugin */
public class Activator implements BundleActivator
{
	/** The currently used extensionRegistry */
	private static IExtensionRegistry extensionRegistry;
	
	/** The currently used loggerFactory */
	private static LoggerFactory loggerFactory;

	/** The currently used bundle context */
	private static BundleContext bundleContext;

	/**
	 * Initializes plugin internal members during startup
	 * 
	 * @param context The currently used bundle context.
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		LogManager.getLogger("mylogger");
		// getServiceReference returns null when no registry service is registered; the static
		// field is then null too.
		ServiceReference<IExtensionRegistry> extensionRegistryReference = context.getServiceReference(IExtensionRegistry.class);
		extensionRegistry = context.getService(extensionRegistryReference);

		// Must run before the logger factory is looked up so the logging backend is in place
		// before any logger is created.
		Logging.install();
		
		ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
        loggerFactory = context.getService(loggerServiceReference);
        
        // Stored last, so getBundleContext returns null until start has completed.
        bundleContext = context;
	}

	/**
	 * No specific stop related actions are needed
	 * 
	 * @param context The currently used bundle context. 
	 */
	@Override
	public void stop(BundleContext context) throws Exception {}

	/**
	 * Gets the extension registry
	 * <p>
	 * If a bundle use the feature that is implemented based on extensions (extension point) then this method should be
	 * used or maybe overloaded in order to provide a helper method to get easy access to extension registry service as
	 * defined. It is better to have a specific helper method as the one provided here than a general <code>getService()</code>
	 * method.
	 * </p>
	 * 
	 * @return Returns the IExtensionRegistry
	 */
	public static IExtensionRegistry getExtensionRegistry()
	{
		return extensionRegistry;
	}
	
	/**
	 * Null until start has run; GUIExceptionHandler reads this in a static initializer, so that
	 * class must not load before this bundle starts.
	 */
	public static LoggerFactory getLoggerFactory() {
		return loggerFactory;
	}
	
	/**
	 * The context is kept after stop, because stop clears nothing.
	 */
	public static BundleContext getBundleContext() {
	    return bundleContext;
	}
}
