/*
 * OSGi bundle activator that, on start, fetches the LoggerFactory service into a static field for
 * the bundle's other code and turns off java.util.logging output from the org.openscada and
 * org.jinterop loggers.
 */
package de.selnenia.ewms.server.datasource.opcda.openscada.bundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Activator of the bundle to provide the loggerFactory from Eclipse framework
 */
public class Activator implements BundleActivator {

    /**
     * Stays null until start has run.
     */
    public static LoggerFactory loggerFactory;

    @Override
    public void start(BundleContext context) throws Exception {
        ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
        loggerFactory = context.getService(loggerServiceReference);
        // Child loggers that have no level of their own inherit OFF from these parents.
        Logger.getLogger("org.openscada").setLevel(Level.OFF);
        Logger.getLogger("org.jinterop").setLevel(Level.OFF);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        
    }

}
