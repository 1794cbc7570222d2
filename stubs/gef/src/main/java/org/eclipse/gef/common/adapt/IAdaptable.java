/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.common, not served by any package registry).
 */
package org.eclipse.gef.common.adapt;

import java.util.Map;

/**
 * An object that holds adapters (models, policies, behaviors, viewers), each under a type and a
 * role.
 */
public interface IAdaptable {

	/**
	 * An adapter that is told the adaptable it was registered at.
	 */
	interface Bound<A extends IAdaptable> {

		A getAdaptable();

		void setAdaptable(A adaptable);
	}

	/**
	 * The adapter registered under exactly this key, else the first one of the key's type with
	 * the key's role.
	 */
	<T> T getAdapter(AdapterKey<T> key);

	/**
	 * The adapter of this type with the default role, else the first one of this type.
	 */
	<T> T getAdapter(Class<T> key);

	<T> Map<AdapterKey<? extends T>, T> getAdapters(Class<T> key);

	/**
	 * Registers the adapter under its own class and the given role.
	 */
	<T> void setAdapter(T adapter, String role);
}
