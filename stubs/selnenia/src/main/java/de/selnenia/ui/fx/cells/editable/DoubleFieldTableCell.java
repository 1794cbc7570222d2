/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import java.text.NumberFormat;

/**
 * An editable table cell for a Double, shown with the given format.
 */
public class DoubleFieldTableCell<S> extends NumberFieldTableCell<S, Double> {

	public DoubleFieldTableCell(NumberFormat format) {
		super(Double.class, format, false);
	}
}
