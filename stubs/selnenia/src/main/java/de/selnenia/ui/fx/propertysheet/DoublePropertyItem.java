/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.formats.NumberFormats;

import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;

/**
 * An item for a decimal number (the value of a Double or a DoubleProperty), shown with the default
 * format or a given pattern.
 */
public class DoublePropertyItem<T extends Number> extends NumberPropertyItem<T> {

	public DoublePropertyItem(String name, ObservableValue<T> valueProperty) {
		this(null, name, valueProperty);
	}

	public DoublePropertyItem(String category, String name, ObservableValue<T> valueProperty) {
		this(category, name, valueProperty, null);
	}

	/** With a DecimalFormat pattern, e.g. "0.0000" (null for the default format). */
	@SuppressWarnings("unchecked")
	public DoublePropertyItem(String category, String name, ObservableValue<T> valueProperty, String pattern) {
		super(category, name, null, valueProperty, (Class<T>) (Class<?>) Double.class,
				pattern == null ? NumberFormats.DEFAULT_DOUBLE : new DecimalFormat(pattern));
	}
}
