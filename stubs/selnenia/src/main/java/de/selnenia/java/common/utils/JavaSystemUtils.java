/*
 * Stand-in for the maker's common Java utilities (not served by any package registry).
 */
package de.selnenia.java.common.utils;

/**
 * Facts about the running Java system.
 */
public final class JavaSystemUtils {

	private JavaSystemUtils() {
	}

	/** The name of the user who runs this program (system property user.name), or null. */
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
