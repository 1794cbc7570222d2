/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see Host).
 */
package de.selnenia.ewms.host;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The context all bundles share: a registry of services (found by class name and filter, best
 * ranked first) with service listeners. Framework properties are the system properties. Installing
 * bundles and bundle or framework events do not exist here.
 */
final class HostBundleContext implements BundleContext {

	private final List<HostServiceRegistration<?>> registrations = new ArrayList<>();

	private final Map<ServiceListener, Filter> listeners = new LinkedHashMap<>();

	private long nextServiceId = 1;

	@Override
	public String getProperty(String key) {
		// Only the system properties are read, unlike OSGi, which looks first at the framework's
		// own launch properties.
		return System.getProperty(key);
	}

	@Override
	public Bundle getBundle() {
		// Every caller gets the system bundle, whereas an OSGi context returns the bundle it
		// belongs to.
		return HostBundle.SYSTEM;
	}

	@Override
	public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
		HostServiceRegistration<Object> registration;
		synchronized (this) {
			// Nothing checks that the service is an instance of each named class, which OSGi does,
			// throwing IllegalArgumentException if it is not.
			registration = new HostServiceRegistration<>(this, clazzes.clone(), service, nextServiceId++, properties);
			registrations.add(registration);
		}
		fire(ServiceEvent.REGISTERED, registration);
		return registration;
	}

	@Override
	public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
		return registerService(new String[] { clazz }, service, properties);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
		return (ServiceRegistration<S>) registerService(clazz.getName(), service, properties);
	}

	void modified(HostServiceRegistration<?> registration) {
		// Only MODIFIED goes out, to listeners matching the new properties; OSGi also sends
		// MODIFIED_ENDMATCH to listeners whose filter matched only the old ones.
		fire(ServiceEvent.MODIFIED, registration);
	}

	void unregister(HostServiceRegistration<?> registration) {
		synchronized (this) {
			if (!registrations.contains(registration)) {
				throw new IllegalStateException("service is not registered: " + registration);
			}
		}
		fire(ServiceEvent.UNREGISTERING, registration);
		synchronized (this) {
			registrations.remove(registration);
		}
	}

	@Override
	public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		List<HostServiceRegistration<?>> found = find(clazz, filter);
		return found.isEmpty() ? null : found.toArray(new ServiceReference<?>[0]);
	}

	@Override
	public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// Same result as getServiceReferences here, because this stub has no class-space check for
		// getServiceReferences to apply.
		return getServiceReferences(clazz, filter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter)
			throws InvalidSyntaxException {
		return find(clazz.getName(), filter).stream().map(r -> (ServiceReference<S>) r).collect(Collectors.toList());
	}

	@Override
	public ServiceReference<?> getServiceReference(String clazz) {
		try {
			List<HostServiceRegistration<?>> found = find(clazz, null);
			return found.isEmpty() ? null : found.get(0);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
		return (ServiceReference<S>) getServiceReference(clazz.getName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <S> S getService(ServiceReference<S> reference) {
		return registrations.contains(reference) ? ((HostServiceRegistration<S>) reference).getService() : null;
	}

	@Override
	public synchronized boolean ungetService(ServiceReference<?> reference) {
		// No use count is kept, so this is true for any registered service, unlike OSGi, which
		// returns false once the caller's count is zero.
		return registrations.contains(reference);
	}

	@Override
	public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
		Filter parsed = filter == null ? null : createFilter(filter);
		synchronized (this) {
			listeners.put(listener, parsed);
		}
	}

	@Override
	public void addServiceListener(ServiceListener listener) {
		synchronized (this) {
			listeners.put(listener, null);
		}
	}

	@Override
	public synchronized void removeServiceListener(ServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Filter createFilter(String filter) throws InvalidSyntaxException {
		return FrameworkUtil.createFilter(filter);
	}

	/**
	 * The registrations under {@code clazz} (any if null) that match {@code filter} (all if null),
	 * best ranked first.
	 */
	private List<HostServiceRegistration<?>> find(String clazz, String filter) throws InvalidSyntaxException {
		Filter parsed = filter == null ? null : createFilter(filter);
		synchronized (this) {
			return registrations.stream()
					.filter(r -> clazz == null || r.hasClass(clazz))
					.filter(r -> parsed == null || parsed.matches(r.getPropertyMap()))
					.sorted(Comparator.reverseOrder())
					.collect(Collectors.toList());
		}
	}

	/**
	 * Tells the listeners whose filter matches; called without holding the lock, as listeners may
	 * call back.
	 */
	private void fire(int type, HostServiceRegistration<?> registration) {
		List<ServiceListener> matching = new ArrayList<>();
		synchronized (this) {
			listeners.forEach((listener, filter) -> {
				if (filter == null || filter.matches(registration.getPropertyMap())) {
					matching.add(listener);
				}
			});
		}
		ServiceEvent event = new ServiceEvent(type, registration);
		for (ServiceListener listener : matching) {
			listener.serviceChanged(event);
		}
	}

	@Override
	public Bundle installBundle(String location, InputStream input) {
		throw unsupported();
	}

	@Override
	public Bundle installBundle(String location) {
		throw unsupported();
	}

	@Override
	public Bundle getBundle(long id) {
		throw unsupported();
	}

	@Override
	public Bundle[] getBundles() {
		throw unsupported();
	}

	@Override
	public Bundle getBundle(String location) {
		throw unsupported();
	}

	@Override
	public void addBundleListener(BundleListener listener) {
		throw unsupported();
	}

	@Override
	public void removeBundleListener(BundleListener listener) {
		throw unsupported();
	}

	@Override
	public void addFrameworkListener(FrameworkListener listener) {
		throw unsupported();
	}

	@Override
	public void removeFrameworkListener(FrameworkListener listener) {
		throw unsupported();
	}

	@Override
	public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory,
			Dictionary<String, ?> properties) {
		throw unsupported();
	}

	@Override
	public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
		throw unsupported();
	}

	@Override
	public File getDataFile(String filename) {
		throw unsupported();
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("no OSGi framework runs: the host context only holds services");
	}
}
