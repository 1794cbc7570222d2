/*
 * Fetches the extension registry service when the bundle starts and keeps it in a static field,
 * which the preferences dialog reads when its class first loads.
 */
package de.selnenia.ewms.gui.preferences.bundle;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {
    public static IExtensionRegistry extensionRegistry;

    @Override
    public void start(BundleContext context) throws Exception {
        ServiceReference<IExtensionRegistry> extensionRegistryReference = context.getServiceReference(IExtensionRegistry.class);
        // This must be set before PreferencesStage is first used, because its static block
        // dereferences this field.
        extensionRegistry = context.getService(extensionRegistryReference);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Nothing to do on stop
    }
}
