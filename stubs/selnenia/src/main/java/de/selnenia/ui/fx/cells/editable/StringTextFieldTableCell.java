/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import javafx.util.converter.DefaultStringConverter;

/**
 * An editable table cell for a text.
 */
public class StringTextFieldTableCell<S> extends TextFieldTableCell<S, String> {

	public StringTextFieldTableCell() {
		super(new DefaultStringConverter());
	}
}
