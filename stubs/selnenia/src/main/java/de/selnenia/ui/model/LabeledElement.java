/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

import java.net.URL;

/**
 * A fixed text with an icon, e.g. a node of a navigation tree.
 */
public class LabeledElement implements UILabeledElement {

	private final URL iconUrl;
	private final String text;

	public LabeledElement(URL iconUrl, String text) {
		this.iconUrl = iconUrl;
		this.text = text;
	}

	@Override
	public String getIconUri() {
		return iconUrl == null ? null : iconUrl.toExternalForm();
	}

	@Override
	public String toString() {
		return text;
	}
}
