/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

/**
 * An enum whose constants are shown in the order of {@link #getSortOrder()} rather than their
 * declaration order.
 */
public interface ComparableEnum {

	int getSortOrder();
}
