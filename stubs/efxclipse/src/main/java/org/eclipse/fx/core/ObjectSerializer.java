/*
 * Stand-in for e(fx)clipse 3.x ObjectSerializer (not served by any package registry).
 */
package org.eclipse.fx.core;

/**
 * Turns objects into strings and back; a {@link Memento} finds it by its id among the services.
 */
public interface ObjectSerializer {

	String getId();

	String serialize(Object object);

	<O> O deserialize(Class<O> clazz, String value);
}
