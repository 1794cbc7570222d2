/*
 * Stand-in for the maker's UI text library (not served by any package registry).
 */
package de.selnenia.ui.text;

/**
 * The locales the application offers, set once at start.
 */
public final class LocaleDescriptors {

	private static volatile LocaleDescriptor[] descriptors = new LocaleDescriptor[0];

	private LocaleDescriptors() {
	}

	public static void init(LocaleDescriptor[] descrs) {
		descriptors = descrs.clone();
	}

	public static LocaleDescriptor[] getDescriptors() {
		return descriptors.clone();
	}
}
