/*
 * Stand-in for e(fx)clipse 3.x TypeTypeProviderService (not served by any package registry).
 */
package org.eclipse.fx.core;

import java.util.function.Predicate;

/**
 * Names the type to create for the inputs it accepts.
 *
 * @param <S> the input
 * @param <T> the type created
 */
public interface TypeTypeProviderService<S, T> extends Predicate<S> {

	Class<? extends T> getType(S s);
}
