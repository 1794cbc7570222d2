/*
 * Stand-in for the maker's resources library (not served by any package registry).
 */
package de.selnenia.resources;

import java.net.URL;

/**
 * Finds icons and other resources on the class path. The maker's icon set is not available, so a
 * resource that is not on the class path is answered with a blank 16x16 placeholder image.
 */
public final class Resources {

	private static final URL PLACEHOLDER = Resources.class.getResource("blank.png");

	private Resources() {
	}

	/** The URL of the resource <code>folder + name</code>, or of the blank placeholder image. */
	public static URL getResourceUrl(String folder, String name) {
		URL url = name == null || name.isEmpty() ? null : Resources.class.getResource(folder + name);
		return url != null ? url : PLACEHOLDER;
	}
}
