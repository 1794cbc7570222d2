/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.fx.e4;

import javafx.scene.Node;

/**
 * Shows a JavaFX node as the content of a new part. The application puts an implementation
 * into its context.
 */
public interface FXPartService {

	/**
	 * Shows the content in a new part of the part stack; with replaceUndirtyParts, a part of the
	 * same kind that is neither dirty nor pinned makes way for it.
	 */
	void showPart(String targetPartStackId, boolean replaceUndirtyParts, Node content);

	/** Shows the content in a new part of the default part stack. */
	default void showPart(boolean replaceUndirtyParts, Node content) {
		showPart(null, replaceUndirtyParts, content);
	}
}
