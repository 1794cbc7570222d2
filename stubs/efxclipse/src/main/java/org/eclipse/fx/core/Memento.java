/*
 * Stand-in for e(fx)clipse 3.x Memento (not served by any package registry): the members the
 * project calls, written from its callers.
 */
package org.eclipse.fx.core;

/**
 * Persisted state of a UI element, kept as strings.
 */
public interface Memento {

	/** Stores the object under the key, written by the {@link ObjectSerializer} with that id. */
	<O> void put(String key, O object, String serializerId);

	/** Reads the object stored under the key, or the default value if there is none. */
	<O> O get(String key, Class<O> clazz, O defaultValue);
}
