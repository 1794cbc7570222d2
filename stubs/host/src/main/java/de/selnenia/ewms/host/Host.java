/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host: no OSGi framework runs, the program
 * runs as plain Java on one class path.
 */
package de.selnenia.ewms.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Log4j2LoggerFactory;
import org.eclipse.fx.core.log.LoggerFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The host: one {@link BundleContext} shared by all bundles, and the start and stop of the bundles'
 * activators.
 * <p>
 * The context serves from the start what the runtime's own bundles offer: a {@link LoggerFactory}
 * writing through Log4j 2, the {@link IExtensionRegistry} holding every {@code plugin.xml} on the
 * class path, and the e4 DI supplier of {@link Log @Log} loggers. e4 DI finds extended object
 * suppliers as services of this context (through the bundle that
 * {@link org.osgi.framework.FrameworkUtil#getBundle(Class)} gives for its own classes, see
 * {@link HostFrameworkUtilHelper}); {@link #registerExtendedObjectSupplier(Class, ExtendedObjectSupplier)}
 * adds one.
 * <p>
 * A starter sets the workspace folder (system property {@code osgi.instance.area}), calls
 * {@link #start(BundleActivator...)} with the activators in the order they are to start, and
 * {@link #stop()} at the end, which stops them in reverse order.
 */
public final class Host {

	private static final HostBundleContext CONTEXT = createContext();

	private static final List<BundleActivator> STARTED = new ArrayList<>();

	private Host() {
	}

	public static BundleContext getContext() {
		return CONTEXT;
	}

	/**
	 * Starts the activators in the given order. If one fails, its exception is thrown; the ones
	 * started before it stay started until {@link #stop()}.
	 */
	public static synchronized void start(BundleActivator... activators) throws Exception {
		for (BundleActivator activator : activators) {
			activator.start(CONTEXT);
			STARTED.add(activator);
		}
	}

	/**
	 * Stops every started activator, the last started first. All are stopped even if one fails; the
	 * first failure is then thrown.
	 */
	public static synchronized void stop() throws Exception {
		Exception failure = null;
		while (!STARTED.isEmpty()) {
			try {
				STARTED.remove(STARTED.size() - 1).stop(CONTEXT);
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Makes {@code supplier} give the values e4 DI injects for members marked with {@code qualifier}
	 * (as a declarative-services component with the property
	 * {@value ExtendedObjectSupplier#SERVICE_CONTEXT_KEY} would).
	 */
	public static void registerExtendedObjectSupplier(Class<? extends Annotation> qualifier,
			ExtendedObjectSupplier supplier) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(ExtendedObjectSupplier.SERVICE_CONTEXT_KEY, qualifier.getName());
		CONTEXT.registerService(ExtendedObjectSupplier.class, supplier, properties);
	}

	private static HostBundleContext createContext() {
		HostBundleContext context = new HostBundleContext();
		LoggerFactory loggerFactory = new Log4j2LoggerFactory();
		context.registerService(LoggerFactory.class, loggerFactory, null);
		context.registerService(IExtensionRegistry.class, createExtensionRegistry(), null);
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(ExtendedObjectSupplier.SERVICE_CONTEXT_KEY, Log.class.getName());
		context.registerService(ExtendedObjectSupplier.class, new LogSupplier(loggerFactory), properties);
		return context;
	}

	/**
	 * An extension registry with the contributions of every {@code plugin.xml} on the class path, each
	 * contributed under the symbolic name of its bundle (or its location if it is in none).
	 */
	private static IExtensionRegistry createExtensionRegistry() {
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		try {
			// Only plugin.xml is read here; the Eclipse runtime also reads the fragment.xml of
			// fragments.
			Enumeration<URL> pluginXmls = Host.class.getClassLoader().getResources("plugin.xml");
			while (pluginXmls.hasMoreElements()) {
				URL pluginXml = pluginXmls.nextElement();
				String path = pluginXml.toString();
				URL root = new URL(path.startsWith("jar:") ? path.substring(4, path.lastIndexOf("!/"))
						: path.substring(0, path.length() - "plugin.xml".length()));
				String name = HostFrameworkUtilHelper.getBundle(root).map(Bundle::getSymbolicName).orElse(path);
				try (InputStream in = pluginXml.openStream()) {
					// No translation bundle is passed, so %-keys in plugin.xml stay untranslated
					// here, unlike the Eclipse runtime, which takes their values from
					// plugin.properties.
					registry.addContribution(in, ContributorFactorySimple.createContributor(name), false,
							pluginXml.toString(), null, token);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the plugin.xml files", e);
		}
		return registry;
	}
}
