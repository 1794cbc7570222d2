/*
 * Stand-in for the maker's UI function library (not served by any package registry).
 */
package de.selnenia.ui.function;

/**
 * A test of one value, e.g. whether a series is shown.
 */
@FunctionalInterface
public interface BooleanFunction<T> {

	boolean apply(T value);
}
