/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import java.text.NumberFormat;

/**
 * A text field for a number of the type {@code T}; see {@link NumberTextField}.
 */
public class NumericField<T extends Number> extends NumberTextField {

	public NumericField(Class<T> type, NumberFormat format) {
		super(type, format);
	}
}
