/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.utils;

/**
 * Text helpers for labels.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/**
	 * The first line of a text, cut to at most maxLength characters; null for null.
	 */
	public static String getFirstLine(String text, int maxLength) {
		if (text == null) {
			return null;
		}
		String line = text.strip();
		int end = line.indexOf('\n');
		if (end >= 0) {
			line = line.substring(0, end).stripTrailing();
		}
		return line.length() > maxLength ? line.substring(0, maxLength) : line;
	}
}
