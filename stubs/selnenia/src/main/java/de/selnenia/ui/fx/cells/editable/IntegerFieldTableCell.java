/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import java.text.NumberFormat;

/**
 * An editable table cell for an Integer, shown with the given format, optionally accepting no
 * negative numbers.
 */
public class IntegerFieldTableCell<S> extends NumberFieldTableCell<S, Integer> {

	public IntegerFieldTableCell(NumberFormat format, boolean positiveOnly) {
		super(Integer.class, format, positiveOnly);
	}
}
