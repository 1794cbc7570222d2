package de.selnenia.ewms.core.fx.model;

/**
 * Load state of a view: created and not loaded yet, loading, loaded, or the last load failed.
 */
public enum UIObjectState {
	New, Loading, Ready, Error;
}
