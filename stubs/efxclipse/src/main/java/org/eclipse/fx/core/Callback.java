/*
 * Stand-in for e(fx)clipse 3.x Callback (not served by any package registry).
 */
package org.eclipse.fx.core;

/**
 * Receives a value.
 */
@FunctionalInterface
public interface Callback<T> {

	void call(T value);
}
