/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.FontWeight;

/**
 * An element that lists, trees and cells show with a text, an optional icon and a text style.
 * The text is {@link #toString()} unless an element offers a property of its own.
 */
public interface UILabeledElement {

	default ObservableValue<String> textProperty() {
		return new ReadOnlyStringWrapper(toString());
	}

	/** The icon's URL, or null for none. */
	default String getIconUri() {
		return null;
	}

	/** A new node for the icon each time (a node has only one parent), or null for none. */
	default Node getGraphic() {
		String iconUri = getIconUri();
		return iconUri == null ? null : new ImageView(iconUri);
	}

	default Paint getTextFill() {
		return Color.BLACK;
	}

	default FontWeight getFontWeight() {
		return FontWeight.NORMAL;
	}
}
