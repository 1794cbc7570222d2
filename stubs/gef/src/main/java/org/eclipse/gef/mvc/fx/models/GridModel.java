/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Viewer model saying whether the canvas shows its grid.
 */
public class GridModel {

	private final BooleanProperty showGrid = new SimpleBooleanProperty(this, "showGrid", false);

	public BooleanProperty showGridProperty() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid.set(showGrid);
	}
}
