package de.selnenia.ewms.gui.login.bundle;

import de.selnenia.ewms.core.client.KeyStoreManager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The Activator class controls the plug-in life cycle. It also provides static
 * access to several objects which are initialized during the start process
 */
public class Activator implements BundleActivator {

    /** The module's loggerFactory (from the eclipse.fx platform) */
    private static LoggerFactory loggerFactory;
    /** IPath representation of the eclipse workspace's location */
    private static IPath workspaceLocation;
    /** KeyStoreManager holding the default keystore and truststore */
    private static KeyStoreManager keyStoreManager;

    /**
     * Runs once when the bundle starts and fills the static fields the getters below return, so
     * those getters give null until start has finished.
     */
    @Override
    public void start(final BundleContext context) throws Exception {

        // Get LoggerFactory
        final ServiceReference<LoggerFactory> loggerServiceReference = context.getServiceReference(LoggerFactory.class);
        // The service object is kept for the bundle's whole life; stop never releases it with
        // ungetService.
        loggerFactory = context.getService(loggerServiceReference);

        // Get workspace location
        workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();

        // Initialize KeyStoreManager with the default keystore and truststore
        // locations and the keystore password (setting -Deos.login.keystore_password)
        keyStoreManager = new KeyStoreManager(KeyStoreManager.getDefaultJKSLocation(),
                KeyStoreManager.getDefaultJTSLocation(), System.getProperty("eos.login.keystore_password", "changeit").toCharArray());
    }

    /**
     * The static fields are not cleared here, so after a stop the getters keep returning the
     * values from the last start.
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // Nothing to do on stop
    }

    /**
     * Getter method for the workspace Location
     * 
     * @return Workspace Location
     */
    public static IPath getWorkspaceLocation() {
        // Null before start; the location is resolved once at start and never refreshed.
        return workspaceLocation;
    }

    /**
     * Getter method for the loggerFactory
     * 
     * @return the loggerFactory
     */
    public static LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    /**
     * Returns the {@link KeyStoreManager} instance holding the KeyStore which
     * should be used with this bundle.
     * 
     * @return the initialized {@link KeyStoreManager}
     */
    public static KeyStoreManager getKeyStoreManager() {
        // Null before start; one instance is shared by every caller.
        return keyStoreManager;
    }
}
