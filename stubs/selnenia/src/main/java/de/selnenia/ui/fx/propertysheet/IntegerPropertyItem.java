/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.formats.NumberFormats;

import javafx.beans.value.ObservableValue;

/**
 * An item for a whole number (the value of an Integer or an IntegerProperty).
 */
public class IntegerPropertyItem<T extends Number> extends NumberPropertyItem<T> {

	public IntegerPropertyItem(String name, ObservableValue<T> valueProperty) {
		this(null, name, valueProperty);
	}

	@SuppressWarnings("unchecked")
	public IntegerPropertyItem(String category, String name, ObservableValue<T> valueProperty) {
		super(category, name, null, valueProperty, (Class<T>) (Class<?>) Integer.class, NumberFormats.INTEGER);
	}
}
