/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import java.net.URL;

import javafx.scene.image.ImageView;

/**
 * Helpers to build controls.
 */
public final class UIControlUtils {

	private UIControlUtils() {
	}

	/** An image view of a resource next to the class (empty when there is no such resource). */
	public static ImageView getImageView(Class<?> owner, String path) {
		URL url = owner.getResource(path);
		return url == null ? new ImageView() : new ImageView(url.toExternalForm());
	}
}
