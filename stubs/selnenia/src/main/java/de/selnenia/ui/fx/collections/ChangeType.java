/*
 * Stand-in for the maker's UI collections library (not served by any package registry).
 */
package de.selnenia.ui.fx.collections;

/**
 * What happened to an element of an edited list.
 */
public enum ChangeType {
	New, Modified, Removed
}
