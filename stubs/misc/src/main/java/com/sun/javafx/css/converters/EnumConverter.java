/*
 * Stand-in for the JavaFX 8 internal EnumConverter that jidefx 0.9.1 calls (JavaFX 9 moved it to
 * javafx.css.converter): not served by any package registry for JavaFX 21.
 */
package com.sun.javafx.css.converters;

import javafx.css.ParsedValue;
import javafx.css.StyleConverter;
import javafx.scene.text.Font;

/**
 * Converts a CSS value to a constant of the enum, as the JavaFX CSS converter of the same name.
 */
public final class EnumConverter<E extends Enum<E>> extends StyleConverter<String, E> {

	private final javafx.css.converter.EnumConverter<E> converter;

	public EnumConverter(Class<E> enumClass) {
		this.converter = new javafx.css.converter.EnumConverter<>(enumClass);
	}

	@Override
	public E convert(ParsedValue<String, E> value, Font font) {
		return this.converter.convert(value, font);
	}
}
