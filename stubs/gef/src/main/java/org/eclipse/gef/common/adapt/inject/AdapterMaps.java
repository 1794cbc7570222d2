/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.common, not served by any package registry).
 */
package org.eclipse.gef.common.adapt.inject;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.common.adapt.IAdaptable;

/**
 * Adapter map bindings: for each adaptable type a Guice map from adapter key to adapter. Every
 * {@link IAdaptable} that Guice creates or injects gets the adapters bound for its class, its
 * superclasses and its interfaces (see {@link AdapterInjectionSupport}); each adaptable gets new
 * adapter instances unless they are bound in a scope.
 */
public final class AdapterMaps {

	private AdapterMaps() {
	}

	public static MapBinder<AdapterKey<?>, Object> getAdapterMapBinder(Binder binder, Class<?> adaptableType) {
		return MapBinder.newMapBinder(binder, new TypeLiteral<AdapterKey<?>>() {
		}, new TypeLiteral<Object>() {
		}, Names.named(name(adaptableType))).permitDuplicates();
	}

	static void injectAdapters(Injector injector, IAdaptable adaptable) {
		List<Class<?>> types = new ArrayList<>();
		collectTypes(adaptable.getClass(), types);
		for (Class<?> type : types) {
			Binding<Map<AdapterKey<?>, Set<Object>>> binding = injector.getExistingBinding(
					Key.get(new TypeLiteral<Map<AdapterKey<?>, Set<Object>>>() {
					}, Names.named(name(type))));
			if (binding == null)
				continue;
			for (Map.Entry<AdapterKey<?>, Set<Object>> entry : binding.getProvider().get().entrySet())
				for (Object adapter : entry.getValue())
					adaptable.setAdapter(adapter, entry.getKey().getRole());
		}
	}

	// Most general types first, so that adapters bound for a subtype are set last.
	private static void collectTypes(Class<?> type, List<Class<?>> types) {
		if (type == null || types.contains(type))
			return;
		collectTypes(type.getSuperclass(), types);
		for (Class<?> itf : type.getInterfaces())
			collectTypes(itf, types);
		types.add(type);
	}

	private static String name(Class<?> adaptableType) {
		return "adapters of " + adaptableType.getName();
	}
}
