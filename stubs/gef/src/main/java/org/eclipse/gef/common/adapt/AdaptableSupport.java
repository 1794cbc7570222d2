/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.common, not served by any package registry).
 */
package org.eclipse.gef.common.adapt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapter store that an {@link IAdaptable} delegates to.
 */
public class AdaptableSupport<A extends IAdaptable> {

	private final A source;
	private final Map<AdapterKey<?>, Object> adapters = new LinkedHashMap<>();

	public AdaptableSupport(A source) {
		this.source = source;
	}

	public <T> T getAdapter(AdapterKey<T> key) {
		Object adapter = adapters.get(key);
		if (adapter != null)
			return key.getKey().cast(adapter);
		for (Map.Entry<AdapterKey<?>, Object> entry : adapters.entrySet())
			if (entry.getKey().getRole().equals(key.getRole()) && key.getKey().isInstance(entry.getValue()))
				return key.getKey().cast(entry.getValue());
		return null;
	}

	public <T> T getAdapter(Class<T> key) {
		T adapter = getAdapter(AdapterKey.get(key));
		if (adapter != null)
			return adapter;
		for (Object value : adapters.values())
			if (key.isInstance(value))
				return key.cast(value);
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<AdapterKey<? extends T>, T> getAdapters(Class<T> key) {
		Map<AdapterKey<? extends T>, T> result = new LinkedHashMap<>();
		for (Map.Entry<AdapterKey<?>, Object> entry : adapters.entrySet())
			if (key.isInstance(entry.getValue()))
				result.put((AdapterKey<? extends T>) entry.getKey(), key.cast(entry.getValue()));
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> void setAdapter(T adapter, String role) {
		adapters.put(AdapterKey.get((Class<T>) adapter.getClass(), role), adapter);
		if (adapter instanceof IAdaptable.Bound)
			((IAdaptable.Bound<A>) adapter).setAdaptable(source);
	}
}
