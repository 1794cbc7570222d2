/*
 * Stand-in for the maker's UI scene nodes (not served by any package registry).
 */
package de.selnenia.ui.fx.scene;

import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * A short thick line that marks where a dragged element will be inserted, e.g. between two tree
 * items.
 */
public class InsertPositionLine extends Line {

	public InsertPositionLine() {
		super(0, 0, 120, 0);
		setStroke(Color.DODGERBLUE);
		setStrokeWidth(3);
	}
}
