/*
 * Stand-in for the maker's ControlsFX property sheet extensions (not served by any package registry).
 */
package de.selnenia.ui.controlsfx.propertysheet;

/**
 * Gives the text that a property editor shows for a choice.
 */
@FunctionalInterface
public interface FetchTextCallback<T> {

	String fetchText(T choice);
}
