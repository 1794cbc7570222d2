/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

/**
 * An element whose label a view can replace with a text of its own through a callback. The
 * subclass's toString() asks the callback when one is set. The callback is never persisted or
 * serialized.
 */
public abstract class CustomUILabelElement {

	/** Builds the label of an element. */
	@FunctionalInterface
	public interface BuildTextLabelCallback {
		String buildTextLabel(Object element);
	}

	protected transient BuildTextLabelCallback buildTextLableCallback;

	public BuildTextLabelCallback getBuildTextLabelCallback() {
		return buildTextLableCallback;
	}

	public void setBuildTextLabelCallback(BuildTextLabelCallback callback) {
		this.buildTextLableCallback = callback;
	}
}
