/*
 * Part of the plain stand-in of the OSGi/Eclipse runtime host (see Host).
 */
package de.selnenia.ewms.host;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A service registered with the host's context, which is also its own reference. Properties keep
 * their keys case-insensitively and always hold {@code objectClass} and {@code service.id}.
 */
final class HostServiceRegistration<S> implements ServiceRegistration<S>, ServiceReference<S> {

	private final HostBundleContext context;

	private final S service;

	private final long id;

	private volatile Map<String, Object> properties;

	HostServiceRegistration(HostBundleContext context, String[] classes, S service, long id,
			Dictionary<String, ?> properties) {
		this.context = context;
		this.service = service;
		this.id = id;
		this.properties = properties(classes, id, properties);
	}

	S getService() {
		return service;
	}

	Map<String, Object> getPropertyMap() {
		return properties;
	}

	boolean hasClass(String clazz) {
		return Arrays.asList((String[]) properties.get(Constants.OBJECTCLASS)).contains(clazz);
	}

	@Override
	public ServiceReference<S> getReference() {
		// Nothing checks for unregistration, unlike OSGi, which throws IllegalStateException once
		// the service is unregistered.
		return this;
	}

	@Override
	public void setProperties(Dictionary<String, ?> newProperties) {
		// Also no IllegalStateException after unregistration, which OSGi throws here.
		properties = properties((String[]) properties.get(Constants.OBJECTCLASS), id, newProperties);
		context.modified(this);
	}

	@Override
	public void unregister() {
		context.unregister(this);
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public String[] getPropertyKeys() {
		return properties.keySet().toArray(new String[0]);
	}

	@Override
	public Dictionary<String, Object> getProperties() {
		return new Hashtable<>(properties);
	}

	@Override
	public Bundle getBundle() {
		return HostBundle.SYSTEM;
	}

	@Override
	public Bundle[] getUsingBundles() {
		return null;
	}

	@Override
	public boolean isAssignableTo(Bundle bundle, String className) {
		// Always true, as the stub has no package wiring to compare.
		return true;
	}

	/**
	 * Greater is better: the higher {@code service.ranking}, then the lower {@code service.id}.
	 */
	@Override
	public int compareTo(Object reference) {
		HostServiceRegistration<?> other = (HostServiceRegistration<?>) reference;
		int byRanking = Integer.compare(ranking(), other.ranking());
		return byRanking != 0 ? byRanking : Long.compare(other.id, id);
	}

	@Override
	public <A> A adapt(Class<A> type) {
		return null;
	}

	@Override
	public String toString() {
		return properties.toString();
	}

	private int ranking() {
		Object ranking = properties.get(Constants.SERVICE_RANKING);
		return ranking instanceof Integer ? (Integer) ranking : 0;
	}

	private static Map<String, Object> properties(String[] classes, long id, Dictionary<String, ?> given) {
		Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (given != null) {
			for (String key : Collections.list(given.keys())) {
				// Keys that differ only in case overwrite each other; OSGi rejects such properties
				// with IllegalArgumentException.
				properties.put(key, given.get(key));
			}
		}
		properties.put(Constants.OBJECTCLASS, classes);
		properties.put(Constants.SERVICE_ID, id);
		return Collections.unmodifiableMap(properties);
	}
}
