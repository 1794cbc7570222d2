/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.fx.e4;

/**
 * The saving work of a part, run by a {@link PersistenceWorker} off the JavaFX thread.
 */
@FunctionalInterface
public interface PersistenceJob {

	void persist() throws Exception;
}
