/*
 * Stand-in for e(fx)clipse 3.x ServiceUtils (not served by any package registry): with no OSGi
 * framework running, services are the classes listed in META-INF/services/<service interface>.
 */
package org.eclipse.fx.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up services with {@link ServiceLoader}. Like declarative-services components, each
 * implementation class is created once, also when it is listed for several service interfaces.
 */
public final class ServiceUtils {

	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	private ServiceUtils() {
	}

	public static <S> List<S> getServiceList(Class<S> serviceClass) {
		List<S> services = new ArrayList<>();
		ServiceLoader.load(serviceClass, serviceClass.getClassLoader()).stream()
				.forEach(provider -> services.add(serviceClass.cast(
						INSTANCES.computeIfAbsent(provider.type(), type -> provider.get()))));
		return services;
	}
}
