/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

import java.util.Comparator;

/**
 * An element of the application model shown in navigation trees, lists and tables. Elements sort
 * by their visual order position (elements with one first), then by text, then by id.
 */
public interface UIModelElement extends UILabeledElement, Comparable<Object> {

	/** The natural order of model elements. */
	Comparator<UIModelElement> COMPARATOR = (a, b) -> a.compareTo(b);

	/** The position among siblings as the user ordered them, or null when none is set. */
	default Integer getVisualOrderPosition() {
		return null;
	}

	/** Disabled elements are shown greyed out. */
	default boolean isEnabled() {
		return true;
	}

	@Override
	default int compareTo(Object o) {
		if (o == null) {
			return 1;
		}
		Integer myPosition = getVisualOrderPosition();
		Integer otherPosition = o instanceof UIModelElement ? ((UIModelElement) o).getVisualOrderPosition() : null;
		if (myPosition != null && otherPosition == null) {
			return -1;
		}
		if (myPosition == null && otherPosition != null) {
			return 1;
		}
		if (myPosition != null && !myPosition.equals(otherPosition)) {
			return myPosition.compareTo(otherPosition);
		}
		String myText = toString();
		String otherText = o.toString();
		if ((myText == null) != (otherText == null)) {
			return myText == null ? -1 : 1;
		}
		int byText = myText == null ? 0 : myText.compareToIgnoreCase(otherText);
		// distinct objects of one text or of none (such as objects that came with their ids only) stay distinct
		if (byText == 0 && this instanceof IdObject && o instanceof IdObject && ((IdObject) this).getId() != null
				&& ((IdObject) o).getId() != null) {
			return ((IdObject) this).getId().compareTo(((IdObject) o).getId());
		}
		return byText;
	}
}
