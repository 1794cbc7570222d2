/*
 * Stand-in for the JavaFX 8 internal SizeConverter that jidefx 0.9.1 calls (JavaFX 9 moved it to
 * javafx.css.converter): not served by any package registry for JavaFX 21.
 */
package com.sun.javafx.css.converters;

import javafx.css.StyleConverter;

/**
 * The JavaFX CSS converter of the same name.
 */
public final class SizeConverter {

	private SizeConverter() {
	}

	public static StyleConverter<?, ?> getInstance() {
		return javafx.css.converter.SizeConverter.getInstance();
	}
}
