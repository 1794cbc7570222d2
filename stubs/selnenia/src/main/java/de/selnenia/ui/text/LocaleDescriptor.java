/*
 * Stand-in for the maker's UI text library (not served by any package registry).
 */
package de.selnenia.ui.text;

import java.util.Locale;

/**
 * A locale the application offers, with its flag icon and display name.
 */
public class LocaleDescriptor {

	private final Locale locale;
	private final String flagURL;
	private final String name;

	public LocaleDescriptor(Locale locale, String flagURL, String name) {
		this.locale = locale;
		this.flagURL = flagURL;
		this.name = name;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getFlagURL() {
		return flagURL;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
