/*
 * Stand-in for the maker's UI bindings library (not served by any package registry).
 */
package de.selnenia.ui.bindings;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ObservableObjectValue;

/**
 * Read-only views of observable values.
 */
public final class ObjectExpressions {

	private ObjectExpressions() {
	}

	/** A read-only expression that follows the given value. */
	public static <T> ObjectExpression<T> createExpression(ObservableObjectValue<T> value) {
		return ObjectExpression.objectExpression(value);
	}
}
